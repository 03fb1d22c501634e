/*
 * Holds the arguments of one held-back editor call and replays it later on a delegate, choosing
 * the file or directory variant by isFile.
 */
package app.svn.edit;

import java.io.IOException;

import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * One held-back add, open or directory property change of BufferingEditor.
 */
class PendingEdit {
    final boolean isFile;
    final String path;
    final long revision;
    /**
     * kind decides which fields replay reads: ADD reads copyFromPath and revision, OPEN reads only
     * revision, and a property change reads only propName and value.
     */
    final EditKind kind;
    final String copyFromPath;
    final String propName;
    final SVNPropertyValue value;

    PendingEdit(boolean isFile, String path, long revision, EditKind kind, String copyFromPath, String propName, SVNPropertyValue value) {
        this.isFile = isFile;
        this.path = path;
        this.revision = revision;
        this.kind = kind;
        this.copyFromPath = copyFromPath;
        this.propName = propName;
        this.value = value;
    }

    void replay(EditCallbacks delegate) throws IOException {
        switch (kind) {
            case ADD:
                if (isFile) {
                    // For ADD, revision is passed on as the copy-from revision; for OPEN it is the
                    // base revision.
                    delegate.addFile(path, copyFromPath, revision);
                } else {
                    delegate.addDir(path, copyFromPath, revision);
                }
                break;
            case OPEN:
                if (isFile) {
                    delegate.openFile(path, revision);
                } else {
                    delegate.openDir(path, revision);
                }
                break;
            // Any other kind, which is CHANGE_PROPERTY, replays as a directory property change
            // whatever isFile says.
            default:
                delegate.changeDirProperty(propName, value);
        }
    }
}
