package app.svn.branch;

import app.backup.sync.ProgressMonitor;

import org.tmatesoft.svn.core.ISVNCanceller;

/**
 * Lets a progress monitor stop an svn edit: SVNKit asks it between editor calls.
 */
public class MonitorAdapter implements ISVNCanceller {
    private final ProgressMonitor monitor;

    public MonitorAdapter(ProgressMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void checkCancelled() {
        monitor.checkCancel();
    }
}
