package app.svn.branch.walk;

/**
 * Makes iterators over a history.
 */
public interface CommitIteratorFactory {
}
