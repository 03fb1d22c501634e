package app.svn.branch.walk;

import app.backup.sync.GitObjectId;
import app.svn.branch.GitSvnBridge2;

/**
 * One tree of a walk: the tree object with the repository that holds it.
 */
public class WalkedTree {
    private final GitSvnBridge2 bridge;
    private final GitObjectId tree;

    public WalkedTree(GitSvnBridge2 bridge, GitObjectId tree) {
        this.bridge = bridge;
        this.tree = tree;
    }

    public GitSvnBridge2 getBridge() {
        return bridge;
    }

    public GitObjectId getTree() {
        return tree;
    }
}
