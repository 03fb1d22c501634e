package app.backup.sync;

import app.svn.branch.AdminFileLocator;
import app.svn.branch.Preconditions;
import app.svn.branch.SubmoduleEntry;

/**
 * Forwards visits to the owner, adding the callback and sink fixed at construction.
 */
class DelegatingHandler implements SubmoduleVisitor {
    final ProgressMonitor callback;

    final AdminFileLocator sink;

    final SubmoduleProcessor owner;

    DelegatingHandler(SubmoduleProcessor owner, ProgressMonitor callback, AdminFileLocator sink) {
        this.owner = owner;
        this.callback = callback;
        this.sink = sink;
    }

    @Override
    public void visit(SubmoduleChecker checker, SubmoduleEntry f, Commit ref) {
        // A null checker fails here before it reaches the owner.
        Preconditions.checkNotNull(checker);

        owner.visit(checker, f, callback, sink, ref);
    }
}
