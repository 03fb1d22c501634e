/*
 * Sends each edit callback to a list of registered editors while tracking the branch pattern the
 * stream is inside (currentNode), the path relative to that branch, and the number of directories
 * open below the branch root. Outside a branch, directory calls only report progress to the
 * monitor, and a path that maps to a pattern through the layout starts a branch via addEntry or
 * openEntry. Inside a branch, a file or directory matched by the skip filters opens a skip region
 * that swallows callbacks until its matching close. Closing calls go through closeEditors, whose
 * order insertEditor can change. Every callback except endEntry first checks the monitor for
 * cancellation.
 */
package app.svn.edit;

import app.backup.sync.Counter;
import lombok.SneakyThrows;
import app.backup.sync.BranchPattern;
import app.sync.EditOperation;
import app.backup.sync.ProgressMonitor;
import app.svn.branch.BranchLayout;
import app.svn.branch.PathUtils;
import app.svn.branch.Preconditions;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * Editor that forwards SVN editor callbacks to multiple registered editors.
 * It tracks the current branch and path and skips paths matched by its
 * skip filters.
 */
public class FanOutEditor implements EditCallbacks {
    /**
     * Holds editors in registration order and receives every non-closing callback.
     */
    private final List editors;
    /**
     * Holds the same editors as editors; addEditor appends, while insertEditor places new editors
     * ahead of the last one. It receives closeDir, closeFile, closeEdit and finishRoot.
     */
    private final List closeEditors;
    private final ProgressMonitor monitor;
    /**
     * Its snapshot goes with every monitor.onEntry report.
     */
    private Counter receivedFiles;
    private final BranchLayout layout;
    /**
     * Path relative to the branch root, built from the last segment of each opened path. Close
     * calls strip it back, including for skipped entries, so it stays in step.
     */
    private String currentPath;
    /**
     * Null while the stream is outside any branch; most callbacks are then reported to the monitor
     * or ignored, but not forwarded.
     */
    private BranchPattern currentNode;
    /**
     * Counts forwarded directories below the branch root. When it is 0, the next closeDir closes
     * the branch itself through finishRoot.
     */
    private int depth;
    /**
     * -1 means the insert position in closeEditors is not fixed yet; insertEditor fixes it, and
     * addEditor resets it.
     */
    private int insertIndex;
    /**
     * Decides whether openRoot starts the root branch with addEntry (first time) or openEntry
     * (later).
     */
    private boolean opened;
    private final CompositePathFilter skipState;
    /**
     * Passed to every monitor.onEntry; it stays 0 until targetRevision is called.
     */
    private long targetRev;

    public FanOutEditor(BranchLayout layout, ProgressMonitor monitor, Counter receivedFiles) {
        this.monitor = monitor;
        this.receivedFiles = receivedFiles;
        this.editors = new ArrayList();
        this.closeEditors = new ArrayList();
        this.layout = layout;
        this.currentNode = null;
        this.depth = 0;
        this.insertIndex = -1;
        this.opened = false;
        this.skipState = new CompositePathFilter();
    }

    @SneakyThrows
    @Override
    public void addEntry(BranchPattern entry, String path, long rev) {
        monitor.checkCancel();
        // Entering a branch resets the position to its root.
        currentNode = entry;
        depth = 0;
        currentPath = "";
        Iterator it = editors .iterator();
        while (it.hasNext()) {
            ((EditCallbacks) it.next()).addEntry(entry, path, rev);
        }
    }

    @SneakyThrows
    @Override
    public void openEntry(BranchPattern entry, long rev) {
        monitor.checkCancel();
        // Same reset as addEntry, for an existing branch.
        currentNode = entry;
        depth = 0;
        currentPath = "";
        Iterator it = editors .iterator();
        while (it.hasNext()) {
            ((EditCallbacks) it.next()).openEntry(entry, rev);
        }
    }

    @SneakyThrows
    @Override
    public void finishRoot() {
        monitor.checkCancel();
        // Closes the branch on closeEditors, then leaves it, so the next directory call looks up a
        // pattern again.
        Iterator it = closeEditors.iterator();
        while (it.hasNext()) {
            ((EditCallbacks) it.next()).finishRoot();
        }
        currentPath = "";
        currentNode = null;
    }

    @SneakyThrows
    @Override
    public void finishEntry(BranchPattern entry) {
        monitor.checkCancel();
        // Goes to editors rather than closeEditors, then leaves the branch.
        Iterator it = editors .iterator();
        while (it.hasNext()) {
            ((EditCallbacks) it.next()).finishEntry(entry);
        }
        currentPath = "";
        currentNode = null;
    }

    @SneakyThrows
    @Override
    public void targetRevision(long revision) {
        monitor.checkCancel();
        // Kept for the progress reports sent by later callbacks.
        this.targetRev = revision;
        Iterator it = editors .iterator();
        while (it.hasNext()) {
            ((EditCallbacks) it.next()).targetRevision(revision);
        }
    }

    @SneakyThrows
    @Override
    public void openRoot(long revision) {
        monitor.checkCancel();
        // When the root path maps to no pattern, nothing is forwarded, not even openRoot itself.
        BranchPattern node = layout.findPatternForPath("");
        if (node == null) {
            return;
        }
        if (!opened) {
            opened = true;
            // The first root is added with no copy source (null, -1); later roots are opened at
            // the given revision.
            addEntry(node, null, -1);
        } else {
            openEntry(node, revision);
        }
        Iterator it = editors .iterator();
        while (it.hasNext()) {
            ((EditCallbacks) it.next()).openRoot(revision);
        }
    }

    @SneakyThrows
    @Override
    public void deleteEntry(String path, long revision) {
        monitor.checkCancel();
        // Reported before any filtering, so skipped and out-of-branch deletes are still counted.
        monitor.onEntry(targetRev, path, currentNode != null, EditOperation.DELETE_ENTRY, receivedFiles.snapshot());
        if (skipState.isActive()) {
            return;
        }
        if (currentNode != null) {
            // The filter sees the branch-relative path of the deleted child, checked as a
            // directory (false).
            String fullPath = PathUtils.joinPath(currentPath, PathUtils.lastSegment(path));
            if (skipState.shouldSkip(currentNode, fullPath, false)) {
                return;
            }
        }
        // Outside a branch, deleting a path that maps to a pattern is turned into finishEntry for
        // that pattern; every other delete is dropped.
        if (currentNode == null) {
            BranchPattern node = layout.findPatternForPath(path);
            if (node != null) {
                finishEntry(node);
                return;
            }
            return;
        }
        Iterator it = editors .iterator();
        while (it.hasNext()) {
            ((EditCallbacks) it.next()).deleteEntry(path, revision);
        }
    }

    @SneakyThrows
    @Override
    public void absentDir(String path) {
        Preconditions.log().debug("Absent dir: " + path);
        monitor.checkCancel();
        Iterator it = editors .iterator();
        while (it.hasNext()) {
            ((EditCallbacks) it.next()).absentDir(path);
        }
    }

    @SneakyThrows
    @Override
    public void absentFile(String path) {
        Preconditions.log().debug("Absent file: " + path);
        monitor.checkCancel();
        Iterator it = editors .iterator();
        while (it.hasNext()) {
            ((EditCallbacks) it.next()).absentFile(path);
        }
    }

    @SneakyThrows
    @Override
    public void addDir(String path, String copyFromPath, long copyFromRevision) {
        monitor.checkCancel();
        // Outside a branch, only a path that maps to a pattern has an effect: it starts a branch
        // with the given copy source. depth stays 0, so that directory's closeDir later becomes
        // finishRoot.
        if (currentNode == null) {
            BranchPattern node = layout.findPatternForPath(path);
            monitor.onEntry(targetRev, path, node != null, EditOperation.ADD_DIR, receivedFiles.snapshot());
            if (node != null) {
                addEntry(node, copyFromPath, copyFromRevision);
                depth = 0;
            }
            return;
        }
        if (copyFromPath != null) {
            Preconditions.log().debug("addDir is called with path=" + path + ", copyFromPath=" + copyFromPath
                    + ", copyFromRevision=" + copyFromRevision);
        }
        currentPath = PathUtils.joinPath(currentPath, PathUtils.lastSegment(path));
        // Inside a skip region, or when the filter matches, skipState.enter records one more
        // skipped level for closeDir to leave. Nothing is forwarded and depth is unchanged.
        if (skipState.isActive() || skipState.shouldSkip(currentNode, currentPath, false)) {
            skipState.enter();
            return;
        }
        Iterator it = editors .iterator();
        while (it.hasNext()) {
            ((EditCallbacks) it.next()).addDir(path, copyFromPath, copyFromRevision);
        }
        // Only forwarded directories count toward depth.
        depth++;
    }

    @SneakyThrows
    @Override
    public void openDir(String path, long baseRevision) {
        monitor.checkCancel();
        if (currentNode == null) {
            BranchPattern node = layout.findPatternForPath(path);
            monitor.onEntry(targetRev, path, node != null, EditOperation.OPEN_DIR, receivedFiles.snapshot());
            if (node != null) {
                // Same as addDir but for an existing branch, opened at the base revision.
                openEntry(node, baseRevision);
                depth = 0;
            }
            return;
        }
        currentPath = PathUtils.joinPath(currentPath, PathUtils.lastSegment(path));
        if (skipState.isActive() || skipState.shouldSkip(currentNode, currentPath, false)) {
            skipState.enter();
            return;
        }
        Iterator it = editors .iterator();
        while (it.hasNext()) {
            ((EditCallbacks) it.next()).openDir(path, baseRevision);
        }
        depth++;
    }

    @SneakyThrows
    @Override
    public void changeDirProperty(String name, SVNPropertyValue value) {
        monitor.checkCancel();
        if (currentNode == null) {
            return;
        }
        // Property changes are checked against the current directory's path, since they carry no
        // path.
        if (skipState.isActive() || skipState.shouldSkip(currentNode, currentPath, false)) {
            return;
        }
        Iterator it = editors .iterator();
        while (it.hasNext()) {
            ((EditCallbacks) it.next()).changeDirProperty(name, value);
        }
    }

    @SneakyThrows
    @Override
    public void closeDir() {
        monitor.checkCancel();
        // Outside a branch there is nothing to close; the closeDir of a branch root arrives while
        // currentNode is still set.
        if (currentNode == null) {
            return;
        }
        // The path steps up before the skip check, mirroring the join done when the directory
        // opened.
        currentPath = PathUtils.parentPath(currentPath);
        if (skipState.isActive()) {
            skipState.leave();
            return;
        }
        // Closing at depth 0 ends the branch rather than a subdirectory.
        if (depth == 0) {
            finishRoot();
            return;
        }
        Iterator it = closeEditors.iterator();
        while (it.hasNext()) {
            ((EditCallbacks) it.next()).closeDir();
        }
        depth--;
    }

    @SneakyThrows
    @Override
    public void addFile(String path, String copyFromPath, long copyFromRevision) {
        monitor.checkCancel();
        // Files never change depth, and the filter check uses the file flag (true).
        monitor.onEntry(targetRev, path, currentNode != null, EditOperation.ADD_FILE, receivedFiles.snapshot());
        if (currentNode == null) {
            return;
        }
        currentPath = PathUtils.joinPath(currentPath, PathUtils.lastSegment(path));
        if (skipState.isActive() || skipState.shouldSkip(currentNode, currentPath, true)) {
            skipState.enter();
            return;
        }
        Iterator it = editors .iterator();
        while (it.hasNext()) {
            ((EditCallbacks) it.next()).addFile(path, copyFromPath, copyFromRevision);
        }
    }

    @SneakyThrows
    @Override
    public void openFile(String path, long baseRevision) {
        monitor.checkCancel();
        monitor.onEntry(targetRev, path, currentNode != null, EditOperation.OPEN_FILE, receivedFiles.snapshot());
        if (currentNode == null) {
            return;
        }
        currentPath = PathUtils.joinPath(currentPath, PathUtils.lastSegment(path));
        if (skipState.isActive() || skipState.shouldSkip(currentNode, currentPath, true)) {
            skipState.enter();
            return;
        }
        Iterator it = editors .iterator();
        while (it.hasNext()) {
            ((EditCallbacks) it.next()).openFile(path, baseRevision);
        }
    }

    @SneakyThrows
    @Override
    public void changeFileProperty(String path, String name, SVNPropertyValue value) {
        monitor.checkCancel();
        monitor.onEntry(targetRev, path, currentNode != null, EditOperation.CHANGE_FILE_PROPERTY, receivedFiles.snapshot());
        if (currentNode == null) {
            return;
        }
        // Only the skip region is checked here; a file the filter matched already opened that
        // region in addFile or openFile.
        if (skipState.isActive()) {
            return;
        }
        Iterator it = editors .iterator();
        while (it.hasNext()) {
            ((EditCallbacks) it.next()).changeFileProperty(path, name, value);
        }
    }

    @SneakyThrows
    @Override
    public void closeFile(String path, String textChecksum) {
        monitor.checkCancel();
        if (currentNode == null) {
            return;
        }
        // Steps the path up even when skipping, to undo the segment added when the file opened.
        currentPath = PathUtils.parentPath(currentPath);
        if (skipState.isActive()) {
            skipState.leave();
            return;
        }
        Iterator it = closeEditors.iterator();
        while (it.hasNext()) {
            ((EditCallbacks) it.next()).closeFile(path, textChecksum);
        }
    }

    @SneakyThrows
    @Override
    public SVNCommitInfo closeEdit() {
        monitor.checkCancel();
        SVNCommitInfo result = null;
        // Every closing editor is called, and the last non-null commit info in closeEditors order
        // is returned; the result is null if none gives one.
        Iterator it = closeEditors.iterator();
        while (it.hasNext()) {
            SVNCommitInfo info = ((EditCallbacks) it.next()).closeEdit();
            if (info != null) {
                result = info;
            }
        }
        return result;
    }

    @SneakyThrows
    @Override
    public void abortEdit() {
        monitor.checkCancel();
        Iterator it = editors .iterator();
        while (it.hasNext()) {
            ((EditCallbacks) it.next()).abortEdit();
        }
    }

    @SneakyThrows
    @Override
    public void applyTextDelta(String path, String baseChecksum) {
        monitor.checkCancel();
        monitor.onEntry(targetRev, path, currentNode != null, EditOperation.APPLY_TEXT_DELTA, receivedFiles.snapshot());
        if (currentNode == null) {
            return;
        }
        if (skipState.isActive()) {
            return;
        }
        Iterator it = editors .iterator();
        while (it.hasNext()) {
            ((EditCallbacks) it.next()).applyTextDelta(path, baseChecksum);
        }
    }

    @SneakyThrows
    @Override
    public OutputStream textDeltaChunk(String path, SVNDiffWindow diff) {
        monitor.checkCancel();
        OutputStream result = null;
        if (currentNode == null) {
            return null;
        }
        if (skipState.isActive()) {
            return null;
        }
        // Each editor gets the chunk, but only the last non-null stream is handed back to the
        // caller.
        Iterator it = editors .iterator();
        while (it.hasNext()) {
            OutputStream os = ((EditCallbacks) it.next()).textDeltaChunk(path, diff);
            if (os != null) {
                result = os;
            }
        }
        return result;
    }

    @SneakyThrows
    @Override
    public void textDeltaEnd(String path) {
        monitor.checkCancel();
        if (currentNode == null) {
            return;
        }
        if (skipState.isActive()) {
            return;
        }
        Iterator it = editors .iterator();
        while (it.hasNext()) {
            ((EditCallbacks) it.next()).textDeltaEnd(path);
        }
    }

    @SneakyThrows
    @Override
    public void endEntry() {
        // The only callback with no cancellation check and no branch or skip filtering.
        Iterator it = editors .iterator();
        while (it.hasNext()) {
            ((EditCallbacks) it.next()).endEntry();
        }
    }

    public void setOpened(boolean opened) {
        // Setting false makes the next openRoot add the root branch again instead of opening it.
        this.opened = opened;
    }

    public BranchPattern getCurrentNode() {
        return currentNode;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    public boolean addSkipFilter(PathFilter filter) {
        return skipState.add(filter);
    }

    public CompositePathFilter getSkipState() {
        return skipState;
    }

    /** Drops the registered editors once the fetch is over. */
    public void release() {
        editors.clear();
        closeEditors.clear();
    }

    public void addEditor(EditCallbacks editor) {
        // Appends to both lists and clears the insert position, so a later insertEditor recomputes
        // it from the new last editor.
        editors.add(editor);
        closeEditors.add(editor);
        insertIndex = -1;
    }

    public void insertEditor(EditCallbacks editor) {
        // New editors always go last in editors; only their place in closeEditors differs.
        editors.add(editor);
        if (closeEditors.size() == 0) {
            closeEditors.add(editor);
        } else {
            if (insertIndex == -1) {
                // The position is fixed just before the current last closing editor and stays
                // fixed until addEditor. For example, with [A, B], inserting X gives [A, X, B];
                // inserting Y then gives [A, Y, X, B].
                insertIndex = closeEditors.size() - 1;
            }
            closeEditors.add(insertIndex, editor);
        }
    }
}
