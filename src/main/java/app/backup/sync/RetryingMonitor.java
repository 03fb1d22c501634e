/*
 * Wraps another progress monitor for one fetch attempt and reports back through one-element arrays
 * it shares with its creator. Each entry sets the attempt's flag and raises the session count.
 * Other events pass straight through.
 */
package app.backup.sync;

import app.sync.EditOperation;

/**
 * The monitor of one fetch attempt: it marks the attempt as having fetched something and counts
 * the entries received, then passes each event on.
 */
class RetryingMonitor implements ProgressMonitor {
    /**
     * The creator owns these arrays and reads them after the attempt; this monitor only sets the
     * flag to true and counts upward.
     */
    private final boolean[] sessionResult;
    private final ProgressMonitor monitor;
    private final long[] fetchedBefore;
    private final long[] fetchedInSession;

    RetryingMonitor(GluedFetcher fetcher, boolean[] sessionResult, ProgressMonitor monitor, long[] fetchedBefore, long[] fetchedInSession) {
        this.sessionResult = sessionResult;
        this.monitor = monitor;
        this.fetchedBefore = fetchedBefore;
        this.fetchedInSession = fetchedInSession;
    }

    @Override
    public void onEntry(long revision, String path, boolean dir, EditOperation kind, long size) {
        sessionResult[0] = true;
        fetchedInSession[0]++;
        // The size argument is replaced by a running total across attempts: with 40 entries before
        // and a third entry now, 43 is passed on.
        monitor.onEntry(revision, path, dir, kind, fetchedBefore[0] + fetchedInSession[0]);
    }

    @Override
    public void onAdvance(long done, long total) {
        monitor.onAdvance(done, total);
    }

    @Override
    public void onDone() {
        monitor.onDone();
    }

    @Override
    public void onStart() {
        monitor.onStart();
    }

    @Override
    public void checkCancel() {
        monitor.checkCancel();
    }
}
