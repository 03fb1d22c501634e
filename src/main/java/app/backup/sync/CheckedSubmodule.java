/*
 * Pairs a submodule entry with the status its check found; both are fixed at construction and only
 * read back through the getters.
 */
package app.backup.sync;

import app.svn.branch.SubmoduleEntry;

/**
 * One svn submodule with the status its check found.
 */
public class CheckedSubmodule {
    private final SubmoduleEntry entry;
    private final SubmoduleStatus status;

    public CheckedSubmodule(SubmoduleEntry entry, SubmoduleStatus status) {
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
