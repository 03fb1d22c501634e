package app.svn.edit;

import app.backup.sync.GitObjectId;
import app.backup.sync.RefName;
import app.svn.branch.GitSvnBridge2;

/**
 * Writes the refs of a fetch editor: removes a branch ref, or points a ref at a commit.
 */
public interface RefWriter {
    void removeBranchRef(GitSvnBridge2 target, RefName refName);

    void writeRef(GitSvnBridge2 target, RefName refName, GitObjectId commit, boolean hold);
}
