package app.backup.sync;

import app.svn.branch.AdminFileLocator;
import app.svn.branch.Preconditions;
import app.svn.branch.SubmoduleEntry;

/**
 * Forwards visits to the owner, adding the monitor and layout fixed at construction.
 */
class DelegatingHandler implements SubmoduleVisitor {
    final ProgressMonitor monitor;

    final AdminFileLocator layout;

    final SubmoduleProcessor owner;

    DelegatingHandler(SubmoduleProcessor owner, ProgressMonitor monitor, AdminFileLocator layout) {
        this.owner = owner;
        this.monitor = monitor;
        this.layout = layout;
    }

    @Override
    public void visit(CheckedSubmodule submodule, SubmoduleEntry entry, SvnLocation url) {
        // A null submodule fails here before it reaches the owner.
        Preconditions.checkNotNull(submodule);

        owner.visit(submodule, entry, monitor, layout, url);
    }
}
