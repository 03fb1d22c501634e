package app.backup.sync;

import app.sync.EditOperation;

/**
 * Receives the progress of an operation: each svn entry edited, counts done of a total, and a tick
 * between steps, where an implementation may also stop the operation by throwing.
 */
public interface ProgressMonitor {
    /** Ignores every event. */
    ProgressMonitor DEFAULT = new NullProgress();

    void onEntry(long revision, String path, boolean dir, EditOperation kind, long size);

    void onCopy(long done, long total);

    void onDone();
}
