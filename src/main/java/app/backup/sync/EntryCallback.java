package app.backup.sync;

/**
 * Receives the svn branches a walk over a mirror finds: the remote, the local ref and its commit,
 * the number of commits on it that are not in svn, the svn branch and the svn revision of its
 * last svn commit.
 */
public interface EntryCallback {
    void onEntry(RemoteName remote, RefName ref, GitObjectId commit, long unpushed, boolean detached,
                 BranchPattern branch, long revision, boolean tag, boolean head);
}
