package app.backup.sync;

import app.svn.branch.GitSvnBridge2;
import app.svn.branch.RevisionSpec;

import java.io.IOException;

/**
 * Does the work-tree side of an operation: rebases, checkouts and merges, and the checks before
 * refs move.
 */
public interface SyncHandler extends HeadMerger, OptionsSource {
    /** Checks the work tree before HEAD or a ref is moved, such as that it has no changes. */
    void checkWorkTree(GitSvnBridge2 ctx);

    /** Fetches the refs of another repository into this one. */
    void fetchFrom(GitSvnBridge2 ctx, GitSvnBridge2 from);

    /** Creates the repository of the context, empty or not, bare or not. */
    void createRepository(GitSvnBridge2 ctx, boolean createEmpty, boolean bare);

    /** Rebases rev onto newBase, starting after upstream, or from the root when upstream is null. */
    void rebaseOnto(GitSvnBridge2 ctx, RevisionSpec rev, GitObjectId upstream, GitObjectId newBase) throws IOException;

    /** Checks rev out in the index and the work tree, forced when force is set. */
    void checkOut(GitSvnBridge2 ctx, RevisionSpec rev, boolean force) throws IOException;
}
