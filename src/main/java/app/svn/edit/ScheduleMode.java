package app.svn.edit;

import java.io.IOException;

/**
 * Decides what happens when the edit reaches a path that has a pending node. A true result means
 * the node was sent in place of the edit's own call and is done with.
 */
public interface ScheduleMode {
    /** The pending node replaces the edit's add or open of its path. */
    ScheduleMode DEFAULT = new ScheduleMode() {
        @Override
        public boolean handleAddDir(EditCallbacks next, PendingDir dir, String copyFromPath, long copyFromRevision) throws IOException {
            dir.open(next, -1);
            return true;
        }

        @Override
        public boolean handleOpenDir(EditCallbacks next, PendingDir dir, long baseRevision) throws IOException {
            dir.open(next, baseRevision);
            return true;
        }

        @Override
        public void handleCloseDir(EditCallbacks next, PendingDir dir) throws IOException {
            dir.close(next, null);
        }

        @Override
        public boolean handleAddFile(EditCallbacks next, PendingDir dir, String copyFromPath, long copyFromRevision) throws IOException {
            dir.open(next, -1);
            return true;
        }

        @Override
        public boolean handleOpenFile(EditCallbacks next, PendingDir dir, long baseRevision) throws IOException {
            dir.open(next, baseRevision);
            return true;
        }

        @Override
        public void handleCloseFile(EditCallbacks next, PendingDir dir, String checksum) throws IOException {
            dir.close(next, checksum);
        }
    };

    boolean handleAddDir(EditCallbacks next, PendingDir dir, String copyFromPath, long copyFromRevision) throws IOException;

    boolean handleOpenDir(EditCallbacks next, PendingDir dir, long baseRevision) throws IOException;

    void handleCloseDir(EditCallbacks next, PendingDir dir) throws IOException;

    boolean handleAddFile(EditCallbacks next, PendingDir dir, String copyFromPath, long copyFromRevision) throws IOException;

    boolean handleOpenFile(EditCallbacks next, PendingDir dir, long baseRevision) throws IOException;

    void handleCloseFile(EditCallbacks next, PendingDir dir, String checksum) throws IOException;
}
