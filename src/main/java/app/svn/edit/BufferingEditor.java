/*
 * Queues directory and file opens, and some directory adds and property changes, in a list that
 * works as a stack of the path not yet shown to the delegate. A call that carries a change first
 * replays the whole queue in order, so the delegate sees parents opened before their children.
 * Closing a directory or file while the queue is not empty pops the last open or add instead of
 * forwarding it, so untouched subtrees never reach the delegate. Paths removed through deleteEntry
 * are remembered for the property rule in changeDirProperty.
 */
package app.svn.edit;

import app.backup.sync.AutoCrlfSetting;
import lombok.SneakyThrows;
import app.backup.sync.BranchPattern;
import app.svn.branch.BranchLayout;
import app.svn.branch.walk.SvnCompareVisitor;

import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * Editor that buffers opened and added directories and replays them on the
 * delegate only when a change needs them.
 */
public class BufferingEditor implements EditCallbacks {

    private final EditCallbacks delegate;
    /**
     * Raw list of PendingEdit; its tail is the innermost unforwarded directory or file, followed
     * by any property changes queued for it.
     */
    private final LinkedList pending;
    /**
     * When true, adds and directory property changes go to the delegate at once; opens are still
     * queued.
     */
    private final boolean eager;
    /**
     * Paths passed to deleteEntry in this edit; never cleared, so a later add at a deleted path
     * keeps even EOL property changes buffered.
     */
    private final Set deletedPaths;

    private BranchLayout pathMapper;
    private AutoCrlfSetting autoCrlf;

    public BufferingEditor(EditCallbacks delegate, boolean eager) {
        this.delegate = delegate;
        this.pending = new LinkedList();
        this.eager = eager;
        this.deletedPaths = new HashSet();
    }

    public void setPathMapper(BranchLayout pathMapper) {
        this.pathMapper = pathMapper;
    }

    public void setAutoCrlf(AutoCrlfSetting autoCrlf) {
        this.autoCrlf = autoCrlf;
    }

    /**
     * The branch-entry callbacks always throw UnsupportedOperationException; only the plain editor
     * calls are handled.
     */
    @Override
    @SneakyThrows
    public void addEntry(BranchPattern entry, String pathfrom, long revnofrom) {
        throw new UnsupportedOperationException();
    }

    @Override
    @SneakyThrows
    public void openEntry(BranchPattern entry, long revnofrom) {
        throw new UnsupportedOperationException();
    }

    @Override
    @SneakyThrows
    public void finishRoot() {
        throw new UnsupportedOperationException();
    }

    @Override
    @SneakyThrows
    public void finishEntry(BranchPattern entry) {
        throw new UnsupportedOperationException();
    }

    @SneakyThrows
    public void targetRevision(long revnoto) {
        delegate.targetRevision(revnoto);
    }

    /**
     * The root is never queued, so the delegate's root open comes before anything that is
     * replayed.
     */
    @SneakyThrows
    public void openRoot(long revnoto) {
        delegate.openRoot(revnoto);
    }

    @SneakyThrows
    public void deleteEntry(String path, long revision) {
        // Flushing first brings the delegate's open directories in step before the delete lands
        // among them.
        this.flushPending();
        this.deletedPaths.add(path);
        delegate.deleteEntry(path, revision);
    }

    @SneakyThrows
    public void absentDir(String path) {
        this.flushPending();
        delegate.absentDir(path);
    }

    @SneakyThrows
    public void absentFile(String path) {
        this.flushPending();
        delegate.absentFile(path);
    }

    @SneakyThrows
    public void addDir(String path, String copyFromPath, long copyFromRevision) {
        // A copied add, a path the mapper matches, or eager mode needs the directory at the
        // delegate at once; a plain add is queued. Example: addDir("a/b", null, -1) with no mapper
        // and eager false only queues an ADD.
        if (eager || copyFromPath != null || hasPathMapping(path)) {
            this.flushPending();
            delegate.addDir(path, copyFromPath, copyFromRevision);
        } else {
            this.pending.add(new PendingEdit(false, path, copyFromRevision, EditKind.ADD, copyFromPath, null, null));
        }
    }

    @SneakyThrows
    public void openDir(String path, long revision) {
        // Opens are always queued; they reach the delegate only if a later change flushes them.
        this.pending.add(new PendingEdit(false, path, revision, EditKind.OPEN, null, null, null));
    }

    @SneakyThrows
    public void changeDirProperty(String name, SVNPropertyValue value) {
        // A change stays buffered only while the innermost pending directory is an add and
        // autoCrlf is set. The path must also have been deleted earlier, or the property must not
        // count as an EOL property under the root settings.
        if (!eager && hasPendingAdd() && autoCrlf != null
                && (deletedPaths.contains(pendingAddPath()) || !SvnCompareVisitor.isEolProperty(name, copyAutoCrlf(autoCrlf)))) {

            this.pending.add(new PendingEdit(false, null, -1, EditKind.CHANGE_PROPERTY, null, name, value));
        } else {
            this.flushPending();
            delegate.changeDirProperty(name, value);
        }
    }

    @SneakyThrows
    public void closeDir() {
        // A non-empty queue means this directory was never forwarded, because any flush empties
        // the whole queue. Example: openDir a, openDir a/b, closeDir, closeDir leaves the delegate
        // untouched, and an added directory with only buffered properties is dropped the same way.
        if (pending.size() > 0) {
            this.dropOpenDirs();
        } else {
            delegate.closeDir();
        }
    }

    @SneakyThrows
    public void addFile(String path, String copyFromPath, long copyFromRevision) {
        this.flushPending();
        delegate.addFile(path, copyFromPath, copyFromRevision);
    }

    @SneakyThrows
    public void openFile(String path, long revision) {
        // Marked as a file but stacked like a directory; applyTextDelta or changeFileProperty
        // flushes it, closeFile pops it.
        this.pending.add(new PendingEdit(true, path, revision, EditKind.OPEN, null, null, null));
    }

    @SneakyThrows
    public void changeFileProperty(String path, String name, SVNPropertyValue value) {
        this.flushPending();
        delegate.changeFileProperty(path, name, value);
    }

    @SneakyThrows
    public void closeFile(String path, String textChecksum) {
        // Same rule as closeDir: a file open that was never forwarded is popped together with
        // anything queued after it.
        if (pending.size() > 0) {
            this.dropOpenDirs();
        } else {
            delegate.closeFile(path, textChecksum);
        }
    }

    @SneakyThrows
    public SVNCommitInfo closeEdit() {
        // Not flushed: anything still queued here was opened but never changed.
        return delegate.closeEdit();
    }

    @SneakyThrows
    public void abortEdit() {
        this.flushPending();
        delegate.abortEdit();
    }

    @SneakyThrows
    public void applyTextDelta(String path, String baseChecksum) {
        this.flushPending();
        delegate.applyTextDelta(path, baseChecksum);
    }

    @SneakyThrows
    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) {
        this.flushPending();
        return delegate.textDeltaChunk(path, diffWindow);
    }

    @SneakyThrows
    public void textDeltaEnd(String path) {
        this.flushPending();
        delegate.textDeltaEnd(path);
    }

    @Override
    @SneakyThrows
    public void endEntry() {
        delegate.endEntry();

    }

    @SneakyThrows
    private void flushPending() {
        // Replays in queue order, so parent opens and adds precede children and property changes
        // follow their directory; clearing afterwards makes the next close forward.
        for (Iterator iterator = pending.iterator(); iterator.hasNext(); ) {
            PendingEdit pendingEdit = (PendingEdit) iterator.next();
            pendingEdit.replay(delegate);
        }
        pending.clear();
    }

    private void dropOpenDirs() {
        PendingEdit current;
        // Pops from the tail until one OPEN or ADD is removed, discarding the CHANGE_PROPERTY
        // entries queued after it.
        do {
            current = (PendingEdit) pending.removeLast();
        } while (current.kind != EditKind.OPEN && current.kind != EditKind.ADD);
    }

    private boolean hasPathMapping(String path) {
        return pathMapper != null && pathMapper.findPatternForPath(path) != null;
    }

    private boolean hasPendingAdd() {
        // Scans from the tail past queued property changes; the first OPEN or ADD decides, so only
        // an add that is the innermost pending entry counts.
        for (int i = pending.size() - 1; i >= 0; --i) {
            PendingEdit current = (PendingEdit) pending.get(i);
            if (current.kind == EditKind.OPEN) {
                return false;
            } else if (current.kind == EditKind.ADD) {
                return true;
            }
        }
        return false;
    }

    /** The path of the innermost pending add; queued property changes carry no path. */
    private String pendingAddPath() {
        // Skips OPEN entries, unlike hasPendingAdd; it runs only after hasPendingAdd returned
        // true, so it finds that same innermost add.
        for (int i = pending.size() - 1; i >= 0; --i) {
            PendingEdit current = (PendingEdit) pending.get(i);
            if (current.kind == EditKind.ADD) {
                return current.path;
            }
        }
        return null;
    }

    private AutoCrlfSetting copyAutoCrlf(AutoCrlfSetting autoCrlf) {
        // A copy with the last flag false, so autoCrlf itself is left as it was.
        return new AutoCrlfSetting(autoCrlf.getMode(), autoCrlf.getEncoding(), autoCrlf.getEol(), autoCrlf.getSafety(), false);
    }
}
