package app.backup.sync;

import app.svn.branch.AdminFileLocator;

import java.util.HashSet;
import java.util.Set;

/**
 * Recreates the empty directories of the first branch a log query meets, as they were at the
 * newest revision of that branch in the walked history. Older commits there may belong to the
 * branches it was copied from, whose empty directories the work tree does not hold.
 */
class EmptyDirHandler {
    private final EmptyDirCreator creator;
    private final AdminFileLocator layout;
    private final Set<BranchPattern> done = new HashSet<>();

    EmptyDirHandler(EmptyDirCreator creator, AdminFileLocator layout) {
        this.creator = creator;
        this.layout = layout;
    }

    void handle(BranchPattern branch, long revision) {
        if (done.isEmpty() && done.add(branch)) {
            creator.createDirsFromLog(branch, revision, layout);
        }
    }
}
