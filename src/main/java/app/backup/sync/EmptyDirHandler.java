package app.backup.sync;

import app.svn.branch.AdminFileLocator;

/**
 * Recreates the empty directories of the first branch a log query meets, as they were at the
 * newest revision of that branch in the walked history. Older commits there may belong to the
 * branches it was copied from, whose empty directories the work tree does not hold.
 */
class EmptyDirHandler {
    private final EmptyDirCreator creator;
    private final AdminFileLocator layout;
    private boolean done;

    EmptyDirHandler(EmptyDirCreator creator, AdminFileLocator layout) {
        this.creator = creator;
        this.layout = layout;
    }

    void handle(BranchPattern branch, long revision) {
        if (!done) {
            done = true;
            creator.createDirsFromLog(branch, revision, layout);
        }
    }
}
