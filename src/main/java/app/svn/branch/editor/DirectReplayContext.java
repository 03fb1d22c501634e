/*
 * Holds the tree of one branch entry during a replay: a sorted map from entry-relative path to a
 * {FileMode, GitObjectId} pair, plus a sorted set of directory paths. startEntry clears the state
 * and seeds it from a base tree and the entry's empty-directory log. The editors then call
 * putTree, putFile, addDir, putEmptyDirs and delete. writeTree builds an in-core DirCache from the
 * map and inserts the tree, then logs, under the current revision, each recorded directory with no
 * file below it. isEnabled gates work on both the active flag and the revision filter.
 */
package app.svn.branch.editor;

import app.backup.sync.BranchPattern;
import app.backup.sync.GitObjectId;
import app.process.errors.RepositoryException;
import app.svn.branch.SvnRemote;
import app.svn.branch.EmptyDirLog;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.PathUtils;
import app.svn.branch.Preconditions;
import app.svn.branch.common.io.CloseGuard;
import app.svn.branch.filter.RevisionFilter;
import app.svn.edit.CommitPolicy;
import app.svn.edit.EditContext;
import app.svn.edit.ParentResolver;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheBuilder;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.treewalk.TreeWalk;

/**
 * The edit context of a replay straight from the svn update drive: the tree of the branch entry
 * being edited, kept as path to (mode, blob) and written as a git tree when the entry closes. The
 * empty directories git cannot keep go to the branch's empty-directory log.
 */
public class DirectReplayContext implements EditContext {
    protected final GitSvnBridge2 bridge;
    /**
     * Kept sorted so writeTree adds entries in path order and writeEmptyDirs can find the first
     * file under a directory with ceilingKey.
     */
    private final TreeMap<String, Object[]> files = new TreeMap<>();
    /**
     * Directories known to exist, relative to the entry; any that has no file below it when the
     * tree is written is logged as empty.
     */
    private final Set<String> dirs = new TreeSet<>();
    private BranchPattern entry;
    /**
     * -1 until setRevision is called; it tags the empty-directory log write and is what the
     * revision filter tests.
     */
    private long revision = -1;
    private boolean active;
    private CommitPolicy policy = CommitPolicy.KEEP_ALL;
    private RevisionFilter revisionFilter = RevisionFilter.ALL;
    private final ParentResolver parentResolver;

    /**
     * With keepMerges the parents follow copy sources first (and svn:mergeinfo), as git-svn
     * does.
     */
    public DirectReplayContext(GitSvnBridge2 bridge, SvnRemote root, boolean ignoreHistory, boolean keepMerges, boolean keepRenames,
                              boolean includeReplace, CloseGuard closer) {
        this.bridge = bridge;
        this.parentResolver = keepMerges ? ParentResolver.SECONDARY_RESOLVER : ParentResolver.DEFAULT_RESOLVER;
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public boolean isEnabled() {
        // Both must hold: an inactive context, or a revision the filter rejects, disables it.
        return active && revisionFilter.accepts(revision);
    }

    /** Forgets the entry's tree once its commit is written. */
    @Override
    public void reset() {
        files.clear();
        dirs.clear();
        entry = null;
    }

    @Override
    public ParentResolver getParentResolver() {
        return parentResolver;
    }

    @Override
    public void setPolicy(CommitPolicy policy) {
        this.policy = policy;
    }

    @Override
    public void setRevisionFilter(RevisionFilter revisionFilter) {
        this.revisionFilter = revisionFilter;
    }

    @Override
    public void setRevision(long revision) {
        this.revision = revision;
    }

    @Override
    public void recordProperty(boolean isFile, String path, String name, String value) {
        Preconditions.log().trace("r" + revision + " " + (isFile ? "file " : "directory ") + path + ": " + name + "=" + value);
    }

    @Override
    public void startEntry(BranchPattern entry, GitObjectId baseTree) {
        // State from the previous entry is cleared first, so none of it carries into this one.
        reset();
        this.entry = entry;
        if (baseTree != null) {
            // The empty path fills the entry root from the base; putTree does not add the root to
            // dirs.
            putTree("", baseTree);
        }
        File log = logOf(entry);
        // The logged empty directories only apply on top of a base tree, so an entry started
        // without one ignores the log. Long.MAX_VALUE reads the log at the highest possible
        // revision.
        if (log != null && baseTree != null) {
            for (Object dir : EmptyDirLog.read(log, Long.MAX_VALUE)) {
                // The log holds repository paths, as writeEmptyDirs writes them, so each is made
                // entry-relative to match dirs.
                dirs.add(entry.getRelativePath((String) dir));
            }
        }
    }

    @Override
    public BranchPattern getEntry() {
        return entry;
    }

    @Override
    public void putTree(String path, GitObjectId tree) {
        // Whatever was at the path is removed first, so a copy onto an existing directory replaces
        // it instead of merging with the old files.
        delete(path);
        if (path.length() > 0) {
            dirs.add(path);
        }
        TreeWalk walk = new TreeWalk(bridge.getRepository());
        try {
            walk.addTree(tree.getObjectId());
            walk.setRecursive(true);
            // The recursive walk yields non-tree entries with their full paths under the tree,
            // each prefixed with path; e.g. path a and walk entry b/c.txt give a/b/c.txt.
            while (walk.next()) {
                files.put(PathUtils.joinPath(path, walk.getPathString()), new Object[] {walk.getFileMode(0), GitObjectId.of(walk.getObjectId(0))});
            }
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        } finally {
            walk.release();
        }
    }

    @Override
    public void putEmptyDirs(String path, BranchPattern source, String sourcePath, long sourceRevision) {
        File log = logOf(source);
        if (log == null) {
            return;
        }
        // Only the source's directories as of sourceRevision are read. Each is made relative to
        // sourcePath, null meaning outside it; e.g. sourcePath lib and logged lib/x become path/x.
        for (Object dir : EmptyDirLog.read(log, sourceRevision)) {
            String below = PathUtils.relativize(sourcePath, source.getRelativePath((String) dir));
            if (below != null) {
                dirs.add(PathUtils.joinPath(path, below));
            }
        }
    }

    /** Takes the other tree's files and directories at the path, and below it, as this tree's there. */
    public void putState(String path, DirectReplayContext from) {
        // The target is cleared first, then only entries at or below path are taken; an empty path
        // takes the whole other tree. The value arrays are shared between the two contexts.
        delete(path);
        from.files.forEach((p, file) -> {
            if (PathUtils.isNested(p, path, true)) {
                files.put(p, file);
            }
        });
        from.dirs.forEach(d -> {
            if (PathUtils.isNested(d, path, true)) {
                dirs.add(d);
            }
        });
    }

    @Override
    public void putFile(String path, FileMode mode, GitObjectId blob) {
        files.put(path, new Object[] {mode, blob});
    }

    @Override
    public GitObjectId getFile(String path) {
        Object[] file = files.get(path);
        return file == null ? null : (GitObjectId) file[1];
    }

    @Override
    public FileMode getFileMode(String path) {
        Object[] file = files.get(path);
        return file == null ? null : (FileMode) file[0];
    }

    @Override
    public void addDir(String path) {
        dirs.add(path);
    }

    @Override
    public void delete(String path) {
        // With true, isNested also matches the path itself, so a file or a directory is removed
        // together with everything below it, from both files and dirs.
        files.keySet().removeIf(p -> PathUtils.isNested(p, path, true));
        dirs.removeIf(p -> PathUtils.isNested(p, path, true));
    }

    @Override
    public GitObjectId writeTree() {
        // An in-core index turns the flat path map into nested tree objects; entries go in the
        // TreeMap's sorted order.
        DirCache index = DirCache.newInCore();
        DirCacheBuilder builder = index.builder();
        for (Map.Entry<String, Object[]> file : files.entrySet()) {
            DirCacheEntry e = new DirCacheEntry(file.getKey());
            e.setFileMode((FileMode) file.getValue()[0]);
            e.setObjectId(((GitObjectId) file.getValue()[1]).getObjectId());
            builder.add(e);
        }
        builder.finish();
        ObjectInserter inserter = bridge.getRepository().newObjectInserter();
        try {
            ObjectId tree = index.writeTree(inserter);
            // The tree objects are flushed before the empty-directory log is written for this
            // revision.
            inserter.flush();
            writeEmptyDirs();
            return GitObjectId.of(tree);
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        } finally {
            inserter.release();
        }
    }

    private void writeEmptyDirs() {
        // With no entry started, or no log located for it, nothing is logged.
        File log = entry == null ? null : logOf(entry);
        if (log == null) {
            return;
        }
        Set<String> empty = new HashSet<>();
        for (String dir : dirs) {
            // files is sorted, so the first key from dir's prefix on tells whether a file lies below dir
            String below = dir.isEmpty() ? "" : dir + "/";
            // e.g. dir docs gives prefix docs/; if the smallest key at or after it is docs/a.txt,
            // docs has a file, while a key like docsx or none at all marks it empty.
            String first = files.ceilingKey(below);
            if (first == null || !first.startsWith(below)) {
                // Logged as repository paths; e.g. entry path trunk and dir docs give trunk/docs.
                empty.add(PathUtils.joinPath(entry.getPath(), dir));
            }
        }
        EmptyDirLog.write(log, revision, empty);
    }

    private File logOf(BranchPattern pattern) {
        return bridge.getLayout().locate(pattern.getLogPath());
    }
}
