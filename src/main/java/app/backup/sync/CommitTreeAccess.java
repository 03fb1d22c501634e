package app.backup.sync;

import app.svn.branch.RevisionSpec;

/**
 * The state of a history rewrite: a queue of commits still to rewrite (the head is the one added
 * last), the commits already handled, the old-to-new commit map, the root replacements, the
 * parent pairs to drop, the root HEAD goes to, and a dirty flag for an index tree that waits to be
 * committed.
 */
public interface CommitTreeAccess {

    void addEntry(FilePath commit);

    /** Drops the commit from the queue and marks it handled. */
    void removeEntry(FilePath commit);

    /** True when the commit is handled or mapped. */
    boolean hasEntry(FilePath commit);

    FilePath getHead();

    boolean isEmpty();

    Iterable<FilePath> listEntries();

    /** Maps an old commit to its new commit. */
    void mergeTree(FilePath oldCommit, FilePath newCommit);

    FilePath resolveTree(FilePath oldCommit);

    /** Gives a root commit the commit it is to be put on. */
    void diffTree(FilePath rootCommit, FilePath newParent);

    FilePath resolveBlob(FilePath rootCommit);

    /** Records that the merge parent may be dropped from the commit. */
    void copyTree(FilePath commit, FilePath parent);

    boolean isSameTree(FilePath commit, FilePath parent);

    void setRoot(RevisionSpec root);

    RevisionSpec getRoot();

    boolean isModified();

    void setDirty(boolean dirty);

    /** Saves the state, so an interrupted rewrite can be continued or rolled back. */
    void flush();

    /** Reloads the saved state, if any, and drops the saved copy. */
    void refresh();
}
