/*
 * Stands between the update drive and a FetchEditor, forwarding edit calls to it while serving as
 * the EditContext those calls write to, so several glued revisions replay in one drive.
 * setRevision adds each revision to glued. Each entry call runs findChanging, which keeps the
 * glued revisions whose changed paths fall under that entry's branch pattern. At finishRoot, when
 * two or more revisions changed the entry, each revision's tree is rebuilt from two snapshots:
 * start, the base tree, and end, the drive's result. The sink commits each of them, chaining
 * parents. flushCommit empties glued after a batch; setters go to the sink, tree calls to the
 * inner context.
 */
package app.svn.branch.editor;

import app.backup.sync.BranchPattern;
import app.backup.sync.FetchedCommitListener;
import app.backup.sync.Counter;
import app.backup.sync.GitObjectId;
import app.process.errors.RepositoryException;
import app.svn.branch.BranchLayout;
import app.svn.branch.RevisionRefNamer;
import app.svn.branch.SvnRemote;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.PathUtils;
import app.svn.branch.LogRevision;
import app.svn.branch.RevisionResolver;
import app.svn.branch.common.io.CloseGuard;
import app.svn.branch.filter.RevisionFilter;
import app.svn.edit.CommitPolicy;
import app.svn.edit.EditContext;
import app.svn.edit.FetchEditor;
import app.svn.edit.ForwardingEditor;
import app.svn.edit.EmptyEditor;
import app.svn.edit.ParentResolver;
import app.svn.edit.RevisionEditor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jgit.lib.FileMode;

/**
 * Replays several consecutive revisions ("glued") in one update drive, then writes one commit for
 * each glued revision that changed a branch, as the one-revision replay does. It is both the
 * context of the drive and its final sink. A batch glues only revisions whose changed paths do not
 * overlap, so the state a path has after the drive is the state the revision that changed it left.
 */
public class LogReplayer extends ForwardingEditor implements RevisionEditor, EditContext {
    /**
     * The context the sink and its editors write to; finishRoot also rebuilds each revision's tree
     * in it.
     */
    private final DirectReplayContext context;
    /** The trees the entry started from and the drive left, from which each revision's tree is taken. */
    private final DirectReplayContext start;
    private final DirectReplayContext end;
    private final SvnRemote root;
    private final FetchEditor sink;
    /**
     * Revisions of the current batch in arrival order; only flushCommit empties it.
     */
    private final List<LogRevision> glued = new ArrayList<>();
    /**
     * Recomputed on each entry call, so it holds the changing revisions of the latest entry.
     */
    private final List<LogRevision> changing = new ArrayList<>();
    /**
     * The base given to the current entry, kept so finishRoot can rebuild the starting tree.
     */
    private GitObjectId baseTree;

    public LogReplayer(GitSvnBridge2 bridge, SvnRemote root, boolean gitSvnParentSearching, boolean ignoreHistory, boolean keepMerges,
                       boolean keepRenames, boolean includeReplace, boolean detectCopies, CloseGuard closer, String fetchPath, Counter counter) {
        this(new DirectReplayContext(bridge, root, ignoreHistory, keepMerges, keepRenames, includeReplace, closer), bridge, root, gitSvnParentSearching,
             fetchPath, detectCopies, counter);
    }

    private LogReplayer(DirectReplayContext context, GitSvnBridge2 bridge, SvnRemote root, boolean gitSvnParentSearching, String fetchPath,
                        boolean detectCopies, Counter counter) {
        this(context, bridge, root, new FetchEditor(context, bridge, root, gitSvnParentSearching, fetchPath, detectCopies, counter));
    }

    private LogReplayer(DirectReplayContext context, GitSvnBridge2 bridge, SvnRemote root, FetchEditor sink) {
        super(sink);
        this.context = context;
        // Snapshot contexts with all flags false and an empty close guard; they are not handed to
        // the sink.
        this.start = new DirectReplayContext(bridge, root, false, false, false, false, CloseGuard.EMPTY);
        this.end = new DirectReplayContext(bridge, root, false, false, false, false, CloseGuard.EMPTY);
        this.root = root;
        this.sink = sink;
    }

    /** The revisions glued into the current batch, oldest first. */
    public long[] getGluedRevisions() {
        long[] revisions = new long[glued.size()];
        for (int i = 0; i < revisions.length; i++) {
            revisions[i] = glued.get(i).getRevision();
        }
        return revisions;
    }

    /** Ends the batch once its commits are written. */
    public void flushCommit() {
        glued.clear();
    }

    /** Glues the revision to the batch. */
    @Override
    public void setRevision(LogRevision revision) {
        // The sink takes the revision as its current one until findChanging chooses another.
        glued.add(revision);
        sink.setRevision(revision);
    }

    @Override
    public void addEntry(BranchPattern entry, String fromPath, long fromRevision) throws RepositoryException, IOException {
        findChanging(entry);
        super.addEntry(entry, fromPath, fromRevision);
    }

    @Override
    public void openEntry(BranchPattern entry, long revision) throws RepositoryException, IOException {
        findChanging(entry);
        super.openEntry(entry, revision);
    }

    @Override
    public void finishEntry(BranchPattern entry) throws RepositoryException, IOException {
        findChanging(entry);
        super.finishEntry(entry);
    }

    /**
     * Commits the entry once for each glued revision that changed it, oldest first. The tree of a
     * revision takes each changed path, the deepest change deciding, as the drive left it when that
     * revision or an earlier one changed it, else as the entry started. Each later commit has the one
     * before as its parent.
     */
    @Override
    public void finishRoot() throws RepositoryException, IOException {
        // Zero or one changing revision is the single-commit case. With one, the context takes its
        // number so the tree is written under it; with none, the revision already set stands.
        if (changing.size() < 2) {
            if (!changing.isEmpty()) {
                context.setRevision(changing.get(0).getRevision());
            }
            super.finishRoot();
            return;
        }
        BranchPattern entry = context.getEntry();
        // start is rebuilt from the kept base, and end from a copy of the drive's final state,
        // because the loop overwrites context.
        start.startEntry(entry, baseTree);
        end.startEntry(entry, null);
        end.putState("", context);
        // Each entry-relative changed path maps to the index of the last changing revision that
        // touched it, since later puts overwrite; e.g. index 0 and index 1 both changing a give a
        // → 1.
        Map<String, Integer> changedIn = new TreeMap<>();
        for (int i = 0; i < changing.size(); i++) {
            for (String path : changing.get(i).getChangedEntries().keys()) {
                // Only paths within the entry's path are kept.
                if (PathUtils.isNested(path, entry.getPath(), false)) {
                    changedIn.put(entry.getRelativePath(path), i);
                }
            }
        }
        for (int i = 0; i < changing.size(); i++) {
            LogRevision revision = changing.get(i);
            // From the second revision on, the sink's latest commit is captured as the parent, and
            // the entry is reopened for the new revision.
            if (i > 0) {
                GitObjectId previous = sink.getCommit();
                ParentResolver parentResolver = context.getParentResolver();
                sink.setRevision(revision);
                sink.openEntry(entry, revision.getRevision());
                // The lambda ignores the tip, source and candidates the sink passes and resolves
                // from the previous commit alone, so the commits form a chain.
                sink.setParentResolver((tip, source, candidates) -> parentResolver.resolveParents(previous, null, Collections.emptyList()));
            }
            context.startEntry(entry, null);
            // The tree starts as the end state, then each changed path is overlaid: a path changed
            // at revision i or earlier takes end, a path changed only later takes start. The
            // TreeMap visits an ancestor before its descendants, so the deepest change decides;
            // e.g. with a → 1 and a/b → 0 at i = 0, a comes from start and then a/b from end.
            context.putState("", end);
            for (Map.Entry<String, Integer> path : changedIn.entrySet()) {
                context.putState(path.getKey(), path.getValue() <= i ? end : start);
            }
            context.setRevision(revision.getRevision());
            super.finishRoot();
        }
    }

    /** The glued revisions that change paths of the entry, the first of them handed to the sink. */
    private void findChanging(BranchPattern entry) {
        changing.clear();
        BranchLayout layout = root.getSvnRemoteConfig().getBranchConfig();
        for (LogRevision revision : glued) {
            for (String path : revision.getChangedEntries().keys()) {
                BranchPattern pattern = layout.findNearestPattern(path);
                // A revision counts when any changed path's nearest pattern is this entry's; the
                // break keeps it from being added twice.
                if (pattern != null && pattern.getPath().equals(entry.getPath())) {
                    changing.add(revision);
                    break;
                }
            }
        }
        // Needs at least one glued revision; with none changing this entry, the sink takes the
        // batch's newest.
        sink.setRevision(changing.isEmpty() ? glued.get(glued.size() - 1) : changing.get(0));
    }

    @Override
    public void setCachedRevision(long cachedRevision) {
        sink.setCachedRevision(cachedRevision);
    }

    @Override
    public void setCachedList(Collection cachedList) {
        sink.setCachedList(cachedList);
    }

    @Override
    public void setTracking(boolean on) {
        sink.setTracking(on);
    }

    @Override
    public void setRefNamer(RevisionRefNamer refNamer) {
        sink.setRefNamer(refNamer);
    }

    @Override
    public void setPolicy(CommitPolicy policy) {
        sink.setPolicy(policy);
        // The policy is set on both the sink and the inner context.
        context.setPolicy(policy);
    }

    @Override
    public void setFetchListener(FetchedCommitListener fetchListener) {
        sink.setFetchListener(fetchListener);
    }

    @Override
    public void setBranchFilter(EmptyEditor branchFilter) {
        sink.setBranchFilter(branchFilter);
    }

    @Override
    public void setBranchCache(RevisionResolver branchCache) {
        sink.setBranchCache(branchCache);
    }

    @Override
    public void setActive(boolean active) {
        context.setActive(active);
    }

    @Override
    public boolean isEnabled() {
        return context.isEnabled();
    }

    @Override
    public void reset() {
        context.reset();
    }

    @Override
    public ParentResolver getParentResolver() {
        return context.getParentResolver();
    }

    @Override
    public void setRevisionFilter(RevisionFilter revisionFilter) {
        context.setRevisionFilter(revisionFilter);
    }

    @Override
    public void setRevision(long revision) {
        context.setRevision(revision);
    }

    @Override
    public void recordProperty(boolean isFile, String path, String name, String value) {
        context.recordProperty(isFile, path, name, value);
    }

    @Override
    public void startEntry(BranchPattern entry, GitObjectId baseTree) {
        // The base is kept for finishRoot before the inner context replaces its state.
        this.baseTree = baseTree;
        context.startEntry(entry, baseTree);
    }

    @Override
    public BranchPattern getEntry() {
        return context.getEntry();
    }

    @Override
    public void putTree(String path, GitObjectId tree) {
        context.putTree(path, tree);
    }

    @Override
    public void putFile(String path, FileMode mode, GitObjectId blob) {
        context.putFile(path, mode, blob);
    }

    @Override
    public GitObjectId getFile(String path) {
        return context.getFile(path);
    }

    @Override
    public FileMode getFileMode(String path) {
        return context.getFileMode(path);
    }

    @Override
    public void addDir(String path) {
        context.addDir(path);
    }

    @Override
    public void delete(String path) {
        context.delete(path);
    }

    @Override
    public void putEmptyDirs(String path, BranchPattern source, String sourcePath, long sourceRevision) {
        context.putEmptyDirs(path, source, sourcePath, sourceRevision);
    }

    @Override
    public GitObjectId writeTree() {
        return context.writeTree();
    }
}
