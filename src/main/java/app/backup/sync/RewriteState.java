package app.backup.sync;

import app.svn.branch.RevisionSpec;

/**
 * The state of a history rewrite: a queue of commits still to rewrite (the head is the one added
 * last), the commits already handled, the old-to-new commit map, the root replacements, the
 * parent pairs to drop, the root HEAD goes to, and a dirty flag for an index tree that waits to be
 * committed.
 */
public interface RewriteState {

    void enqueue(GitObjectId commit);

    /** Drops the commit from the queue and marks it handled. */
    void markHandled(GitObjectId commit);

    /** True when the commit is handled or mapped. */
    boolean isHandled(GitObjectId commit);

    GitObjectId getQueueHead();

    boolean isEmpty();

    Iterable<GitObjectId> listQueued();

    /** Maps an old commit to its new commit. */
    void mapCommit(GitObjectId oldCommit, GitObjectId newCommit);

    GitObjectId getMappedCommit(GitObjectId oldCommit);

    /** Gives a root commit the commit it is to be put on. */
    void setRootParent(GitObjectId rootCommit, GitObjectId newParent);

    GitObjectId getRootParent(GitObjectId rootCommit);

    /** Records that the merge parent may be dropped from the commit. */
    void dropParent(GitObjectId commit, GitObjectId parent);

    boolean isParentDropped(GitObjectId commit, GitObjectId parent);

    void setRoot(RevisionSpec root);

    RevisionSpec getRoot();

    boolean isDirty();

    void setDirty(boolean dirty);

    /** Saves the state, so an interrupted rewrite can be continued or rolled back. */
    void flush();

    /** Reloads the saved state, if any, and drops the saved copy. */
    void refresh();
}
