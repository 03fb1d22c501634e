package app.backup.sync;

import app.svn.branch.GitSvnBridge2;

/**
 * An operation on a mirror: {@link #run} checks it, does its work, then finishes it.
 */
public abstract class BaseOperation {
    protected final GitSvnBridge2 bridge;

    protected BaseOperation(GitSvnBridge2 bridge) {
        this.bridge = bridge;
        reset();
    }

    public void run(ProgressMonitor pm) {
        validate();
        runTask(pm);
        onFinish();
    }

    /** Sets the defaults of the operation's options; the constructor calls it. */
    protected void reset() {
    }

    /** Fails when the operation cannot run with its options. */
    protected void validate() {
    }

    protected abstract void runTask(ProgressMonitor pm);

    /** Runs after the work is done. */
    protected void onFinish() {
    }
}
