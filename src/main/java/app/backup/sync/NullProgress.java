/*
 * Progress monitor whose callbacks all do nothing, including checkCancel, so a run using it is
 * never cancelled.
 */
package app.backup.sync;

import app.sync.EditOperation;

class NullProgress implements ProgressMonitor {
    @Override
    public void onEntry(long revision, String path, boolean inBranch, EditOperation kind, long entryCount) {
    }

    @Override
    public void onAdvance(long done, long total) {
    }

    @Override
    public void onDone() {

    }

    @Override
    public void onStart() {
    }

    @Override
    public void checkCancel() {
    }
}
