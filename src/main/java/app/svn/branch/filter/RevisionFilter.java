package app.svn.branch.filter;

/**
 * Decides which fetched revisions are replayed.
 */
public interface RevisionFilter {
    /** Replays every revision. */
    RevisionFilter ALL = revision -> true;

    boolean accepts(long revision);
}
