package app.backup.sync;

import app.sync.EditOperation;

/**
 * Receives the progress of an operation: its start, each svn entry edited, counts done of a total,
 * and its end; checkCancel is asked between steps, and an implementation stops the operation by
 * throwing there.
 */
public interface ProgressMonitor {
    /** Ignores every event. */
    ProgressMonitor DEFAULT = new NullProgress();

    void onEntry(long revision, String path, boolean inBranch, EditOperation kind, long entryCount);

    void onAdvance(long done, long total);

    void onDone();

    void onStart();

    void checkCancel();
}
