package app.backup.sync;

import app.process.errors.CheckoutException;
import app.svn.branch.GitSvnBridge;
import app.svn.branch.GitSvnBridge2;

import java.util.List;

/**
 * Merges commits into the work tree's HEAD.
 */
public interface HeadMerger {
    /** Merges with the git command line. */
    HeadMerger INSTANCE = new GitSvnBridge((String) null);

    /** Merges the commits into HEAD; HEAD is then the merge result. */
    void mergeIntoHead(GitSvnBridge2 ctx, List<GitObjectId> commits) throws CheckoutException;
}
