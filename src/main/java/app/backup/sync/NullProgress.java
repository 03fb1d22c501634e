package app.backup.sync;

/**
 * Progress monitor that ignores every event.
 */
class NullProgress implements ProgressMonitor {
    @Override
    public void onEntry(long revision, String path, boolean dir, EntryKind kind, long size) {
    }

    @Override
    public void onCopy(long total, long overall) {
    }

    @Override
    public void onDone() {

    }
}
