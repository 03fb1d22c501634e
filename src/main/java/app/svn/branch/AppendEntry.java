package app.svn.branch;

/**
 * One line appended to a per-ref log file (GitSvnBridge2.appendToFile), e.g. a reflog entry.
 */
public interface AppendEntry {
    /** The line, without its line separator. */
    String toString();
}
