package app.svn.branch;

import app.backup.sync.GitObjectId;

import java.io.File;

import org.eclipse.jgit.dircache.DirCacheEditor;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.FileMode;

/**
 * Adds or replaces the index entry of a work-tree file with an already written blob: its id, the
 * blob's length, the file's modification time, and the executable mode when the file has it.
 */
class IndexEntry extends DirCacheEditor.PathEdit {
    private final long length;
    private final File file;
    private final GitObjectId blobId;

    IndexEntry(String path, long length, File file, GitObjectId blobId) {
        super(path);
        this.length = length;
        this.file = file;
        this.blobId = blobId;
    }

    public void apply(DirCacheEntry entry) {
        entry.setFileMode(file.canExecute() ? FileMode.EXECUTABLE_FILE : FileMode.REGULAR_FILE);
        entry.setObjectId(GitObjectId.toObjectId(blobId));
        entry.setLength(length);
        entry.setLastModified(file.lastModified());
    }
}
