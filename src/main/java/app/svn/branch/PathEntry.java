package app.svn.branch;

import app.svn.edit.EditCallbacks;
import app.svn.edit.PendingDir;

import java.io.IOException;

/**
 * One path changed by a revision, relative to the remote's root. A copied directory is replayed
 * as a pending add with its copy source.
 */
public class PathEntry implements PendingDir {
    private final String path;
    private final char type;
    private final String copyFrom;
    private final long copyRevision;
    private final boolean relevant;
    private final boolean copyInLayout;
    boolean copy;

    PathEntry(String path, char type, String copyFrom, long copyRevision, boolean relevant, boolean copyInLayout) {
        this.path = path;
        this.type = type;
        this.copyFrom = copyFrom;
        this.copyRevision = copyRevision;
        this.relevant = relevant;
        this.copyInLayout = copyInLayout;
    }

    @Override
    public String getPath() {
        return path;
    }

    /** Whether the path lies inside the remote's root. */
    public boolean isRelevant() {
        return relevant;
    }

    public String getCopyFrom() {
        return copyFrom;
    }

    public long getCopyRevision() {
        return copyRevision;
    }

    public boolean isAdded() {
        return type == 'A' || type == 'R';
    }

    public boolean isDeleted() {
        return type == 'D' || type == 'R';
    }

    public boolean isModified() {
        return type == 'M';
    }

    /** A plain copy of a path of a branch, with nothing changed below it in the same revision. */
    public boolean isCopy() {
        return copy;
    }

    /** Whether the copy source lies inside the remote's root. */
    public boolean isCopyInLayout() {
        return copyInLayout;
    }

    @Override
    public void open(EditCallbacks next, long baseRevision) throws IOException {
        next.addDir(path, copyFrom, copyRevision);
    }

    @Override
    public void close(EditCallbacks next, String checksum) throws IOException {
        next.closeDir();
    }
}
