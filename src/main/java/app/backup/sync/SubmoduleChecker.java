package app.backup.sync;

import app.svn.branch.SubmoduleEntry;

/**
 * One svn submodule with the status its check found.
 */
public class SubmoduleChecker {
    private final SubmoduleEntry entry;
    private final SubmoduleStatus status;

    public SubmoduleChecker(SubmoduleEntry entry, SubmoduleStatus status) {
        this.entry = entry;
        this.status = status;
    }

    public SubmoduleEntry getEntry() {
        return entry;
    }

    public SubmoduleStatus getStatus() {
        return status;
    }
}
