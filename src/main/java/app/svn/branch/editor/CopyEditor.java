/*
 * Supplies the starting tree of each branch entry the drive edits, and fills in copied directories
 * and files, writing everything into the shared EditContext. Copy sources are resolved by
 * findSource: it finds the svn path's nearest branch pattern, takes that branch's commit at the
 * revision from the remote's revision map, and then finds the node below it with a JGit TreeWalk.
 * The result is an Object pair of FileMode and GitObjectId. After a directory-shaped copy,
 * copyEmptyDirs adds the empty directories logged for the source branch. Each added or opened file
 * bumps the counter.
 */
package app.svn.branch.editor;

import app.backup.sync.BranchPattern;
import app.backup.sync.Counter;
import app.backup.sync.GitObjectId;
import app.backup.sync.ProgressMonitor;
import app.process.errors.RepositoryException;
import app.svn.branch.SvnRemote;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.common.io.CloseGuard;
import app.svn.edit.EditContext;
import app.svn.edit.EmptyEditor;

import java.io.IOException;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.treewalk.TreeWalk;

/**
 * Gives the entry's tree its base: the branch's current commit when an entry is opened, the copy
 * source's tree when an entry, a directory or a file is added as a copy. Copy sources are looked
 * up in the mirror, on the branch that holds them at the copy revision.
 */
public class CopyEditor extends EmptyEditor {
    private final EditContext context;
    private final GitSvnBridge2 bridge;
    private final SvnRemote root;
    private final ProgressMonitor monitor;
    private final Counter counter;

    public CopyEditor(EditContext context, GitSvnBridge2 bridge, SvnRemote root, CloseGuard closer, ProgressMonitor monitor, Counter counter,
                      boolean ignoreHistory, boolean keepMerges, boolean keepRenames, boolean includeReplace) {
        this.context = context;
        this.bridge = bridge;
        this.root = root;
        this.monitor = monitor;
        this.counter = counter;
    }

    @Override
    public void addEntry(BranchPattern entry, String fromPath, long fromRevision) {
        // A copy source serves as the base only when it resolves to a tree. A missing source, or
        // one that is a file, leaves the entry starting empty instead of failing, unlike addDir
        // and addFile.
        Object[] source = fromPath == null ? null : findSource(fromPath, fromRevision);
        if (source == null || (FileMode) source[0] != FileMode.TREE) {
            context.startEntry(entry, null);
            return;
        }
        context.startEntry(entry, (GitObjectId) source[1]);
        // The empty path makes the entry root itself take the copy source's logged empty
        // directories.
        copyEmptyDirs("", fromPath, fromRevision);
    }

    @Override
    public void openEntry(BranchPattern entry, long revision) {
        // The base is the tree of the commit the branch's ref names now; a ref not found yields a
        // null base, so the entry starts empty.
        GitObjectId commit = bridge.findObject(entry.getRefName());
        context.startEntry(entry, commit == null ? null : bridge.commitTreeOf(commit));
    }

    @Override
    public void addDir(String path, String copyFromPath, long copyFromRevision) {
        // A directory added without history returns here without touching the context.
        if (copyFromPath == null) {
            return;
        }
        Object[] source = findSource(copyFromPath, copyFromRevision);
        if (source == null) {
            // A copy the mirror cannot resolve aborts the drive here, whereas addEntry falls back
            // to an empty entry.
            throw new RepositoryException("Copy source " + copyFromPath + "@" + copyFromRevision + " of " + path + " is not in the mirror");
        }
        // putTree and copyEmptyDirs take paths relative to the current entry, so the drive's path
        // is converted first.
        String relative = context.getEntry().getRelativePath(path);
        context.putTree(relative, (GitObjectId) source[1]);
        copyEmptyDirs(relative, copyFromPath, copyFromRevision);
    }

    @Override
    public void addFile(String path, String copyFromPath, long copyFromRevision) {
        // The counter goes up before the copy check, so every added file counts, copy or not.
        counter.increment();
        if (copyFromPath == null) {
            return;
        }
        Object[] source = findSource(copyFromPath, copyFromRevision);
        if (source == null) {
            throw new RepositoryException("Copy source " + copyFromPath + "@" + copyFromRevision + " of " + path + " is not in the mirror");
        }
        // The mode comes from the source, so an executable or link mode carries over with the
        // blob.
        context.putFile(context.getEntry().getRelativePath(path), (FileMode) source[0], (GitObjectId) source[1]);
    }

    @Override
    public void openFile(String path, long revision) {
        counter.increment();
    }

    private void copyEmptyDirs(String path, String copyFromPath, long copyFromRevision) {
        // The pattern is looked up again to locate its empty-directory log; when no pattern
        // matches the source path, nothing is added.
        BranchPattern source = root.getSvnRemoteConfig().getBranchConfig().findNearestPattern(copyFromPath);
        if (source != null) {
            context.putEmptyDirs(path, source, source.getRelativePath(copyFromPath), copyFromRevision);
        }
    }

    /**
     * The mode and id of the node at an svn path as fetched for the revision, or null when no
     * fetched branch holds it.
     */
    private Object[] findSource(String svnPath, long revision) {
        // Checked on each lookup, so a cancel stops the drive at the next copy it resolves.
        monitor.checkCancel();
        BranchPattern source = root.getSvnRemoteConfig().getBranchConfig().findNearestPattern(svnPath);
        if (source == null) {
            return null;
        }
        // A null commit gives a null result, the same as a path outside every pattern.
        GitObjectId commit = root.getRevisionMap(source.getRefName()).getCommitAt(revision);
        if (commit == null) {
            return null;
        }
        GitObjectId tree = bridge.commitTreeOf(commit);
        String below = source.getRelativePath(svnPath);
        // The svn path is the branch root itself, so the whole commit tree is the source and no
        // walk is needed.
        if (below.length() == 0) {
            return new Object[] {FileMode.TREE, tree};
        }
        try {
            // TreeWalk.forPath returns null when the path is not in the tree, which becomes a null
            // result.
            TreeWalk walk = TreeWalk.forPath(bridge.getRepository(), below, tree.getObjectId());
            if (walk == null) {
                return null;
            }
            try {
                return new Object[] {walk.getFileMode(0), GitObjectId.of(walk.getObjectId(0))};
            } finally {
                // The walk is released whether or not reading the mode and id succeeds;
                // IOException surfaces wrapped as RepositoryException.
                walk.release();
            }
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        }
    }
}
