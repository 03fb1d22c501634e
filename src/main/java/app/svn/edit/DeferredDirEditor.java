/*
 * Wraps another editor and keeps a map of pending directory or file items, keyed by path, that
 * must be slipped into the call stream. When the stream reaches a pending path, the current
 * ScheduleMode handles the call. When a directory closes or the edit ends, the remaining pending
 * items under the current path are emitted in sorted order, with missing ancestor directories
 * opened and closed around them. currentPath follows the stream: add and open calls set it, and
 * close calls step it up. The branch-level calls throw UnsupportedOperationException, so this
 * editor may only sit where those calls never reach it.
 */
package app.svn.edit;

import app.backup.sync.BranchPattern;
import lombok.SneakyThrows;
import app.svn.branch.PathUtils;
import app.svn.branch.Preconditions;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * Editor that passes all calls to another editor and inserts pending
 * directories or files into the sequence in sorted order, handled by the
 * current ScheduleMode.
 */
public class DeferredDirEditor implements EditCallbacks {
    private final EditCallbacks next;
    /**
     * Values are cast to PendingDir on every read, so only PendingDir instances (such as
     * ScheduledDir) may be stored here.
     */
    private final Map pending;
    /**
     * The empty string stands for the root, and both openRoot and closeEdit require or restore
     * that value.
     */
    private String currentPath;
    /**
     * Starts as ScheduleMode.DEFAULT; setMode swaps it, and the swap affects only calls made
     * afterwards.
     */
    private ScheduleMode mode;

    public DeferredDirEditor(EditCallbacks next) {
        this.next = next;
        this.pending = new HashMap();
        this.currentPath = "";
        this.mode = ScheduleMode.DEFAULT;
    }

    /**
     * Branch-level callbacks are not supported here and always throw.
     */
    @SneakyThrows
    @Override
    public void addEntry(BranchPattern entry, String path, long rev) {
        throw new UnsupportedOperationException();
    }

    @SneakyThrows
    @Override
    public void openEntry(BranchPattern entry, long rev) {
        throw new UnsupportedOperationException();
    }

    @SneakyThrows
    @Override
    public void finishRoot() {
        throw new UnsupportedOperationException();
    }

    @SneakyThrows
    @Override
    public void finishEntry(BranchPattern entry) {
        throw new UnsupportedOperationException();
    }

    @SneakyThrows
    @Override
    public void targetRevision(long revision) {
        next.targetRevision(revision);
    }

    @SneakyThrows
    @Override
    public void openRoot(long revision) {
        // A new root resets the position so later flushes start from the top.
        currentPath = "";
        next.openRoot(revision);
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
        currentPath = path;
        // For a scheduled path the mode handles the call. When it returns true, the item leaves
        // pending and is finished on next. Otherwise it stays pending, and the matching closeDir
        // hands it to the mode again.
        PendingDir dir = (PendingDir) pending.get(path);
        if (dir != null) {
            if (mode.handleAddDir(next, dir, copyFromPath, copyFromRevision)) {
                pending.remove(path);
                dir.finish(next);
            }
        } else {
            // An unscheduled path passes straight through.
            next.addDir(path, copyFromPath, copyFromRevision);
        }
    }

    @SneakyThrows
    @Override
    public void openDir(String path, long baseRevision) {
        currentPath = path;
        // Same handling as addDir, but through the mode's open variant with the base revision.
        PendingDir dir = (PendingDir) pending.get(path);
        if (dir != null) {
            if (mode.handleOpenDir(next, dir, baseRevision)) {
                pending.remove(path);
                dir.finish(next);
            }
        } else {
            next.openDir(path, baseRevision);
        }
    }

    @SneakyThrows
    @Override
    public void changeDirProperty(String name, SVNPropertyValue value) {
        next.changeDirProperty(name, value);
    }

    @SneakyThrows
    @Override
    public void closeDir() {
        // Pending items under this directory are emitted before it closes, so they come out nested
        // inside it. The directory's own pending item is taken out first: its close goes through
        // the mode, and no flush may emit it again.
        PendingDir dir = (PendingDir) pending.remove(currentPath);
        flushPending();
        if (dir != null) {
            mode.handleCloseDir(next, dir);
        } else {
            next.closeDir();
        }
        // After the close, the position steps up one level so the next sibling or flush starts
        // from the parent.
        currentPath = PathUtils.parentPath(currentPath);
    }

    @SneakyThrows
    @Override
    public void addFile(String path, String copyFromPath, long copyFromRevision) {
        currentPath = path;
        // Files use the same pending map as directories, keyed by the file path.
        PendingDir dir = (PendingDir) pending.get(path);
        if (dir != null) {
            if (mode.handleAddFile(next, dir, copyFromPath, copyFromRevision)) {
                pending.remove(path);
                dir.finish(next);
            }
        } else {
            next.addFile(path, copyFromPath, copyFromRevision);
        }
    }

    @SneakyThrows
    @Override
    public void openFile(String path, long baseRevision) {
        currentPath = path;
        // Same handling as addFile, through the mode's open variant.
        PendingDir dir = (PendingDir) pending.get(path);
        if (dir != null) {
            if (mode.handleOpenFile(next, dir, baseRevision)) {
                pending.remove(path);
                dir.finish(next);
            }
        } else {
            next.openFile(path, baseRevision);
        }
    }

    @SneakyThrows
    @Override
    public void changeFileProperty(String path, String name, SVNPropertyValue value) {
        next.changeFileProperty(path, name, value);
    }

    @SneakyThrows
    @Override
    public void closeFile(String path, String textChecksum) {
        // The closed file must be the one last added or opened; any other path fails the state
        // check.
        Preconditions.checkState(path.equals(currentPath));
        // Removing the item before closing means it can never be emitted again by a later flush.
        PendingDir dir = (PendingDir) pending.remove(currentPath);
        if (dir != null) {
            mode.handleCloseFile(next, dir, textChecksum);
        } else {
            next.closeFile(path, textChecksum);
        }
        currentPath = PathUtils.parentPath(currentPath);
    }

    @SneakyThrows
    @Override
    public SVNCommitInfo closeEdit() {
        // The edit may only close back at the root, and every pending item must have been emitted
        // by flushPending or closed through the mode.
        Preconditions.checkState("".equals(currentPath));
        // Emits whatever is still pending at root level; any item left afterwards fails the check
        // below.
        flushPending();
        currentPath = "";
        Preconditions.checkState(pending.size() == 0);
        return next.closeEdit();
    }

    @SneakyThrows
    @Override
    public void abortEdit() {
        // Pending items are not touched on abort; clearPending is the separate call that drops
        // them.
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

    /**
     * Takes effect for the next call that reaches a pending item.
     */
    public void setMode(ScheduleMode mode) {
        this.mode = mode;
    }

    public void addPending(PendingDir dir) {
        // Keyed by the item's own path, so a second item with the same path replaces the first.
        pending.put(dir.getPath(), dir);
    }

    public void clearPending() {
        // Drops every pending item and puts the position back at the root.
        pending.clear();
        currentPath = "";
    }

    public void scheduleDir(String path, boolean isFile, boolean added,
                            String copyFromPath, long copyFromRevision) {
        // Stores the item under path, replacing any earlier item for that path.
        ScheduledDir dir = new ScheduledDir(path, isFile, added, copyFromPath, copyFromRevision);
        pending.put(path, dir);
    }

    public void scheduleDir(String path, boolean isFile, boolean added) {
        // Shorthand for an item with no copy source: null path and revision -1.
        scheduleDir(path, isFile, added, null, -1);
    }

    @SneakyThrows
    private void flushPending() {
        // Collect pending entries under the current path in their natural order
        SortedSet queue = new TreeSet();
        // depth counts the levels currently open below the root; finalDepth is the level the flush
        // must return to, and savedPath is checked at the end.
        int depth = PathUtils.depthOf(currentPath);
        String savedPath = currentPath;
        int finalDepth = depth;
        // Selects the pending items nested under the current path. The TreeSet orders them by
        // PendingDir's natural ordering, so a PendingDir that is not Comparable fails on add.
        Iterator it = pending.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            PendingDir dir = (PendingDir) pending.get(key);
            if (PathUtils.isNested(key, currentPath, true)) {
                queue.add(dir);
            }
        }
        PendingDir last = null;
        Iterator qit = queue.iterator();
        while (qit.hasNext()) {
            PendingDir dir = (PendingDir) qit.next();
            String path = dir.getPath();
            // Once the next item no longer lies under the previously emitted one, the stream
            // closes back to the depth the two share before opening anything new. The first item
            // always lies under currentPath, so this only runs after one has been emitted.
            if (!PathUtils.isNested(path, currentPath, true) && last != null) {
                int target = PathUtils.commonDepth(path, currentPath);
                closeDirsBetween(last, depth, target);
                depth = target;
            }
            // Opens, with revision -1, each ancestor between the current depth and the item, so
            // every item is emitted inside its parents.
            for (String p : PathUtils.ancestorsOf(path, depth + 1, false)) {
                next.openDir(p, -1);
                Preconditions.log().trace("(force visit): openDir " + p);
                depth++;
            }
            // The item is opened and finished but not closed yet, so later items can nest inside
            // it. It counts as one level and becomes the new position, and removing it from
            // pending stops a second emission.
            dir.open(next, -1);
            dir.finish(next);
            depth++;
            last = dir;
            currentPath = path;
            pending.remove(path);
        }
        if (last != null) {
            // Closes everything the flush opened, back to the starting depth.
            closeDirsBetween(last, depth, finalDepth);
        }
        // A flush must leave the position exactly where it found it.
        Preconditions.checkState(currentPath.equals(savedPath));
    }

    @SneakyThrows
    private void closeDirsBetween(PendingDir last, int from, int to) {
        // The last emitted item closes through its own close, and each remaining level gets a
        // plain closeDir. For example, from 3 to 1 that is the item's close plus one closeDir. A
        // diff of 0 or 1 sends only the item's close.
        int diff = from - to;
        last.close(next, null);
        for (int i = 0; i < diff - 1; i++) {
            next.closeDir();
        }
        // Cuts currentPath to the target number of levels, so it matches what is still open on
        // next.
        currentPath = PathUtils.truncatePath(currentPath, to);
    }
}
