/*
 * Discards every progress report; onProgress does nothing with its three revisions.
 */
package app.backup.sync;

class NullTransferListener implements ProgressListener {

    public void onProgress(long fetchedRevision, long batchRevision, long targetRevision) {
    }
}
