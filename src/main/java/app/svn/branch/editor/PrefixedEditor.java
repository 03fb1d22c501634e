/*
 * Wraps another editor so a drive rooted at a subdirectory looks, to the delegate, rooted higher.
 * Every path argument is joined onto prefix, and openRoot also opens the prefix directories that
 * PathUtils.ancestorsOf lists. The closeDir that closes the drive root also closes those
 * directories. depth counts the directories opened or added inside the drive, which is how
 * closeDir tells the root's close from nested ones.
 */
package app.svn.branch.editor;

import app.svn.branch.PathUtils;
import app.svn.edit.EditCallbacks;
import app.svn.edit.ForwardingEditor;

import java.io.IOException;
import java.io.OutputStream;

import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * Re-anchors an edit whose root is the directory at prefix: paths get the prefix, the root open
 * also opens the prefix directories, and the root close closes them.
 */
public class PrefixedEditor extends ForwardingEditor {
    private final String prefix;
    /**
     * Directories opened or added below the drive root and not yet closed; zero means the next
     * closeDir closes the root.
     */
    private int depth;

    public PrefixedEditor(EditCallbacks delegate, String prefix) {
        super(delegate);
        this.prefix = prefix;
    }

    @Override
    public void openRoot(long revision) throws IOException {
        super.openRoot(revision);
        // closeDir walks the same ancestor list, so the delegate sees as many closes as opens.
        for (String dir : PathUtils.ancestorsOf(prefix, 1, true)) {
            super.openDir(dir, revision);
        }
        // Reset after the prefix opens, which go straight to super and are not counted.
        depth = 0;
    }

    @Override
    public void deleteEntry(String path, long revision) throws IOException {
        super.deleteEntry(prefixed(path), revision);
    }

    @Override
    public void absentDir(String path) throws IOException {
        super.absentDir(prefixed(path));
    }

    @Override
    public void absentFile(String path) throws IOException {
        super.absentFile(prefixed(path));
    }

    @Override
    public void addDir(String path, String copyFromPath, long copyFromRevision) throws IOException {
        depth++;
        super.addDir(prefixed(path), copyFromPath, copyFromRevision);
    }

    @Override
    public void openDir(String path, long revision) throws IOException {
        depth++;
        super.openDir(prefixed(path), revision);
    }

    @Override
    public void closeDir() throws IOException {
        // Post-decrement: a nested close takes depth from 1 to 0. At 0 the close is the drive
        // root's, which closes the prefix directories and then the root; depth is left at -1 until
        // the next openRoot.
        if (depth-- > 0) {
            super.closeDir();
            return;
        }
        for (String ignored : PathUtils.ancestorsOf(prefix, 1, true)) {
            super.closeDir();
        }
        super.closeDir();
    }

    @Override
    public void addFile(String path, String copyFromPath, long copyFromRevision) throws IOException {
        super.addFile(prefixed(path), copyFromPath, copyFromRevision);
    }

    @Override
    public void openFile(String path, long revision) throws IOException {
        super.openFile(prefixed(path), revision);
    }

    @Override
    public void changeFileProperty(String path, String name, org.tmatesoft.svn.core.SVNPropertyValue value) throws IOException {
        super.changeFileProperty(prefixed(path), name, value);
    }

    @Override
    public void closeFile(String path, String textChecksum) throws IOException {
        super.closeFile(prefixed(path), textChecksum);
    }

    @Override
    public void applyTextDelta(String path, String baseChecksum) throws IOException {
        super.applyTextDelta(prefixed(path), baseChecksum);
    }

    @Override
    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) throws IOException {
        return super.textDeltaChunk(prefixed(path), diffWindow);
    }

    @Override
    public void textDeltaEnd(String path) throws IOException {
        super.textDeltaEnd(prefixed(path));
    }

    private String prefixed(String path) {
        // e.g. prefix branches/x and path src give branches/x/src.
        return PathUtils.joinPath(prefix, path);
    }
}
