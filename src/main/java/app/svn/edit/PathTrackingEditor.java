/*
 * Forwards every callback to next unchanged, except that addDir, openDir and closeEdit first close
 * directories on next that the stream has moved out of without closing. currentDir, the last
 * directory added or opened, is the reference for that check. Close, file and property calls pass
 * through without changing currentDir. openRoot must come before any directory call, because it is
 * what first sets currentDir. finishRoot does nothing, and finishEntry throws.
 */
package app.svn.edit;

import app.backup.sync.BranchPattern;
import lombok.SneakyThrows;
import app.svn.branch.PathUtils;

import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * Intermediate editor that tracks the current directory path and
 * automatically closes directories when the editor moves to an unrelated path.
 */
public class PathTrackingEditor implements EditCallbacks {
    private final EditCallbacks next;
    /**
     * Set to the root by openRoot and then to each added or opened directory; never moved back up
     * by closeDir.
     */
    private String currentDir;

    public PathTrackingEditor(EditCallbacks next) {
        this.next = next;
    }

    @SneakyThrows
    @Override
    public void targetRevision(long revision) {
        next.targetRevision(revision);
    }

    @SneakyThrows
    @Override
    public void openRoot(long revision) {
        next.openRoot(revision);
        // Set after forwarding, so the root is the reference for the first directory call.
        currentDir = "";
    }

    @SneakyThrows
    @Override
    public void deleteEntry(String path, long revision) {
        next.deleteEntry(path, revision);
    }

    @SneakyThrows
    @Override
    public void absentDir(String path) {
        next.absentDir(path);
    }

    @SneakyThrows
    @Override
    public void absentFile(String path) {
        next.absentFile(path);
    }

    @SneakyThrows
    @Override
    public void addDir(String path, String copyFromPath, long copyFromRevision) {
        // Closes stale levels against the old position before next sees the new directory;
        // currentDir moves only afterwards.
        closeDirsOutside(path);
        next.addDir(path, copyFromPath, copyFromRevision);
        currentDir = path;
    }

    @SneakyThrows
    @Override
    public void openDir(String path, long baseRevision) {
        closeDirsOutside(path);
        next.openDir(path, baseRevision);
        currentDir = path;
    }

    @SneakyThrows
    @Override
    public void changeDirProperty(String name, SVNPropertyValue value) {
        next.changeDirProperty(name, value);
    }

    @SneakyThrows
    @Override
    public void closeDir() {
        next.closeDir();
    }

    @SneakyThrows
    @Override
    public void addFile(String path, String copyFromPath, long copyFromRevision) {
        next.addFile(path, copyFromPath, copyFromRevision);
    }

    @SneakyThrows
    @Override
    public void openFile(String path, long baseRevision) {
        next.openFile(path, baseRevision);
    }

    @SneakyThrows
    @Override
    public void changeFileProperty(String path, String name, SVNPropertyValue value) {
        next.changeFileProperty(path, name, value);
    }

    @SneakyThrows
    @Override
    public void closeFile(String path, String textChecksum) {
        next.closeFile(path, textChecksum);
    }

    @SneakyThrows
    @Override
    public SVNCommitInfo closeEdit() {
        // Passing the root closes every directory still open before the edit ends.
        closeDirsOutside("");
        return next.closeEdit();
    }

    @SneakyThrows
    @Override
    public void abortEdit() {
        next.abortEdit();
    }

    @SneakyThrows
    @Override
    public void applyTextDelta(String path, String baseChecksum) {
        next.applyTextDelta(path, baseChecksum);
    }

    @SneakyThrows
    @Override
    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) {
        return next.textDeltaChunk(path, diffWindow);
    }

    @SneakyThrows
    @Override
    public void textDeltaEnd(String path) {
        next.textDeltaEnd(path);
    }

    @SneakyThrows
    @Override
    public void endEntry() {
        next.endEntry();
    }

    @SneakyThrows
    @Override
    public void addEntry(BranchPattern entry, String path, long rev) {
        next.addEntry(entry, path, rev);
    }

    @SneakyThrows
    @Override
    public void openEntry(BranchPattern entry, long rev) {
        next.openEntry(entry, rev);
    }

    @SneakyThrows
    @Override
    public void finishRoot() { }

    @SneakyThrows
    @Override
    public void finishEntry(BranchPattern entry) {
        // Not supported here; always throws.
        throw new UnsupportedOperationException();
    }

    @SneakyThrows
    protected void closeDirsOutside(String newPath) {
        // A path strictly below currentDir closes nothing. For example, with currentDir "a/b" and
        // newPath "a/b/c", the length 5 is greater than 3, position 3 holds '/', and the prefix
        // matches, so the method returns.
        int newLen = newPath.length();
        int curLen = currentDir.length();
        if (newLen > curLen) {
            if (newPath.charAt(curLen) == '/' && newPath.substring(0, curLen).equals(currentDir)) {
                return; // newPath is inside currentDir
            }
        }
        // Otherwise every level of currentDir below the depth it shares with newPath is closed.
        // For example, a depth of 3 and a common depth of 1 send two closeDir calls.
        int common = PathUtils.commonDepth(currentDir, newPath);
        int depth = PathUtils.depthOf(currentDir);
        for (int i = 0; i < depth - common; i++) {
            next.closeDir();
        }
    }
}
