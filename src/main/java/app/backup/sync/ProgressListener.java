/*
 * Receives fetch progress as three revision numbers; DEFAULT holds a NullTransferListener.
 */
package app.backup.sync;

public interface ProgressListener {
    ProgressListener DEFAULT = new NullTransferListener();

    void onProgress(long fetchedRevision, long batchRevision, long targetRevision);
}
