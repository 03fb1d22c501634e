package app.backup.sync;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;

/**
 * What one tree of a walk holds at a path; a tree without the path gives a missing entry.
 */
public class TreeEntry {
    private final String path;
    private final int mode;
    private final ObjectId id;

    public TreeEntry(String path, int mode, ObjectId id) {
        this.path = path;
        this.mode = mode;
        this.id = id;
    }

    public boolean isMissing() {
        return mode == FileMode.TYPE_MISSING;
    }

    public boolean isSymlink() {
        return FileMode.SYMLINK.equals(mode);
    }

    public String getPath() {
        return path;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Null when the tree has no entry at the path.
     */
    public GitObjectId getObjectId() {
        return isMissing() ? null : GitObjectId.of(id);
    }
}
