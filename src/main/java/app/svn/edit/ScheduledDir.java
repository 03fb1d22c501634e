/*
 * Replays a scheduled node as a pair of editor calls, first open and later close, so the two must
 * be called in that order.
 */
package app.svn.edit;

import java.io.IOException;

/**
 * A node scheduled by path. isFile tells a file from a directory; added nodes are sent as adds with
 * their copy source, others as opens.
 */
class ScheduledDir implements PendingDir {
    private final String path;
    private final boolean isFile;
    private final boolean added;
    private final String copyFromPath;
    private final long copyFromRevision;

    ScheduledDir(String path, boolean isFile, boolean added, String copyFromPath, long copyFromRevision) {
        this.path = path;
        this.isFile = isFile;
        this.added = added;
        this.copyFromPath = copyFromPath;
        this.copyFromRevision = copyFromRevision;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public void open(EditCallbacks next, long baseRevision) throws IOException {
        // For an added node baseRevision is ignored and the stored copy source is sent;
        // ScheduleMode.DEFAULT passes -1 for adds anyway.
        if (isFile) {
            if (added) {
                next.addFile(path, copyFromPath, copyFromRevision);
            } else {
                next.openFile(path, baseRevision);
            }
        } else if (added) {
            next.addDir(path, copyFromPath, copyFromRevision);
        } else {
            next.openDir(path, baseRevision);
        }
    }

    @Override
    public void close(EditCallbacks next, String checksum) throws IOException {
        if (isFile) {
            next.closeFile(path, checksum);
        } else {
            // closeDir takes no path, so the checksum is dropped for directories and the close
            // depends on being called in nesting order.
            next.closeDir();
        }
    }
}
