/*
 * Rewrites commit history so it follows a new parent mapping, such as hanging a history onto a new
 * root, and writes each rewritten commit through the bridge. runTask either rolls back, or
 * resolves HEAD and then either rebuilds the queue head from the index (when the state is dirty)
 * or records HEAD as root and protects the queued commits. It then drains the queue, moves HEAD to
 * the root and restores the HEAD reflog. Every step shares the RewriteState: its queue, handled
 * set, old-to-new mapping, root and dirty flag. Each written commit gets a HEAD reflog entry from
 * keepAlive.
 */
package app.backup.sync;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;

import app.process.errors.CheckoutException;
import app.process.errors.RepositoryException;
import app.svn.branch.CommitMerger;
import app.svn.branch.CommitUtils;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.Preconditions;
import app.svn.branch.ReflogEntry;
import app.svn.branch.RevisionSpec;

/**
 * Rewrite commit history with a new root or any other rewrite to original commit hierarchy
 */
public class HistoryRewriter extends BaseOperation {

    /**
     * Shared progress of the rewrite: the queue, the handled set, the old-to-new commit mapping,
     * the root and the dirty flag; flushed between steps when keepOpen is off.
     */
    private final RewriteState state;

    /**
     * Checks the work tree before a fresh rewrite, checks out the root afterwards, and is passed
     * to CommitMerger when trees are built.
     */
    private final SyncHandler syncHandler;

    /**
     * When set, reflog entries, the reflog backup and restore, the work tree check and the
     * checkout are all skipped, and finishCommit reuses the original tree; commits are still
     * written and HEAD is still moved.
     */
    private boolean dryRun;

    /**
     * When off, the state is flushed after each queue pass and before each build. It also decides
     * whether a CheckoutException triggers a rollback and forces a reopen in runTask's finally
     * block.
     */
    private boolean keepOpen;

    /**
     * Set true only through the first constructor and cleared by reset; it makes runTask just roll
     * back and makes restoreReflog always pass true.
     */
    private boolean rollbackOnly;

    /**
     * Result of CommitUtils.restoreFromCache for HEAD before the rewrite, handed back to cacheFile
     * when the reflog is restored.
     */
    private boolean reflogBackup;

    private RewriteListener listener;

    /**
     * Used for a rollback-only run, so the state carries no from/to mapping.
     */
    public HistoryRewriter(GitSvnBridge2 bridge, boolean rollbackOnly, SyncHandler syncHandler) {
        super(bridge);
        this.syncHandler = syncHandler;
        this.state = new DefaultRewriteState(bridge);
        this.rollbackOnly = rollbackOnly;
        this.listener = RewriteListener.NONE;
    }

    public HistoryRewriter(GitSvnBridge2 bridge, GitObjectId from, GitObjectId to, SyncHandler syncHandler) {
        this(bridge, from, to, false, syncHandler);
    }

    public HistoryRewriter(GitSvnBridge2 bridge, GitObjectId from, GitObjectId to, boolean synthesizeRoot,
        SyncHandler syncHandler) {
        super(bridge);
        this.syncHandler = syncHandler;

        // With synthesizeRoot, a copy of from is written with to as its only parent, and that new
        // commit becomes the target.
        if (synthesizeRoot) {
            CommitBuilder c = CommitUtils.toCommitBuilder(bridge.parseCommit(from));
            c.setParentId(to.getObjectId());

            to = bridge.writeCommit(c);
        }
        // Equal ids give a state with no from/to mapping, the same as the rollback-only
        // constructor.
        if (to.equals(from)) {
            this.state = new DefaultRewriteState(bridge);
        } else {
            // Otherwise every ref is resolved to its object and given to the state together with
            // the from/to pair.
            Collection<RefName> refs = bridge.listRefs();
            Collection values = new ArrayList<>(refs.size());
            for (RefName ref : refs) {
                values.add(bridge.requireObject(ref));
            }
            this.state = new DefaultRewriteState(bridge, from, to, values);
            this.listener = RewriteListener.NONE;
        }
    }

    public HistoryRewriter(GitSvnBridge2 bridge, RewriteState state, SyncHandler syncHandler) {
        super(bridge);
        this.syncHandler = syncHandler;
        this.state = state;
        this.listener = RewriteListener.NONE;
    }

    @Override
    protected void validate() {
    }

    /**
     * A rollback-only run just rolls back. Otherwise HEAD must resolve before anything is written.
     */
    @Override
    protected void runTask(ProgressMonitor pm) {
        if (rollbackOnly) {
            rollback();
        } else {
            bridge.requireObject(RefName.HEAD_REF);

            try {
                // Dirty is set before a commit is built and cleared once it is mapped, so a dirty
                // state here means the queue head was left unfinished, and its new tree comes from
                // the index.
                if (state.isDirty()) {
                    rewriteTree();
                } else {
                    RevisionSpec ref = bridge.resolveRef(RefName.HEAD_REF);
                    // HEAD becomes the root that updateHead later checks out and points HEAD at
                    // again.
                    state.setRoot(ref);

                    if (!dryRun) {
                        syncHandler.checkWorkTree(bridge);
                    }

                    // Back up the reflog first, then give each queued commit and its mapping a
                    // reflog entry.
                    backupReflog();
                    preserveMappings();

                    if (ref.hasObjectId()) {
                        keepAlive(ref.getObjectId());
                    }
                }

                listener.onPrepare(state);

                processQueue();
                updateHead();

                listener.onRewrite(state);

                restoreReflog();
                state.refresh();
            } finally {
                // The bridge is reopened unless keepOpen is off and the state was left dirty by a
                // failure.
                if (keepOpen || !state.isDirty()) {
                    bridge.reopen();
                }
            }
        }
    }

    public RewriteState getState() {
        return this.state;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public void setKeepOpen(boolean keepOpen) {
        this.keepOpen = keepOpen;
    }

    public void setListener(RewriteListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the outcome of restoreFromCache for HEAD under the reflog.HEAD.backup name; skipped
     * on a dry run.
     */
    private void backupReflog() {
        if (dryRun) {
            return;
        }

        this.reflogBackup = CommitUtils.restoreFromCache(bridge, RefName.HEAD_REF,
            "reflog.HEAD.backup");
    }

    /**
     * Hands the backup flag back to cacheFile under the same name, forcing true in rollback-only
     * mode, then reopens the bridge; skipped on a dry run.
     */
    private void restoreReflog() {
        if (dryRun) {
            return;
        }

        CommitUtils.cacheFile(bridge, RefName.HEAD_REF, "reflog.HEAD.backup", reflogBackup || rollbackOnly);
        bridge.reopen();
    }

    /**
     * Does nothing while no root is set. On a dry run the sync handler is skipped but the ref is still
     * applied.
     */
    private void updateHead() {
        RevisionSpec spec = state.getRoot();
        if (spec == null) {
            return;
        }

        try {
            if (!dryRun) {
                syncHandler.checkOut(bridge, spec, true);
            }

            RefUpdateOperation.applyRef(bridge, RefName.HEAD_REF, spec);
            bridge.reopen();
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        }
    }

    /**
     * Used directly in rollback-only mode and by finishCommit when a build fails. HEAD is moved to
     * whatever root the refreshed state holds.
     */
    private void rollback() {
        restoreReflog();
        listener.onRollback(state);
        state.refresh();
        updateHead();
    }

    /**
     * Treats the queue head as the unfinished commit and uses the index tree as its new tree. Each
     * parent is swapped for its mapped commit when there is one, otherwise kept. Example: parents
     * A and B, with only A mapped to A', give parents A' and B.
     */
    private void rewriteTree() {
        GitObjectId newId;
        try {
            newId = writeIndexTree();
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        }

        GitObjectId oldId = state.getQueueHead();
        RevCommit commit = bridge.parseCommit(oldId);

        ObjectId[] parents = new ObjectId[commit.getParentCount()];

        RevCommit[] commits = commit.getParents();
        for (int i = 0; i < commits.length; ++i) {
            GitObjectId p = GitObjectId.of(commits[i]);
            GitObjectId id = state.getMappedCommit(p);
            parents[i] = id != null ? id.getObjectId() : commits[i];
        }

        recordMapping(oldId, commit, parents, newId);

        if (!keepOpen) {
            state.flush();
        }
    }

    /**
     * Reads the index from disk and writes it as a tree object, refusing while conflicts remain;
     * the inserter is released even when writing fails.
     */
    private GitObjectId writeIndexTree() throws IOException {
        Repository r = bridge.getRepository();
        DirCache dc = new DirCache(r.getIndexFile(), r.getFS());

        dc.read();

        if (dc.hasUnmergedPaths()) {
            throw new RepositoryException("Unable to proceed: you should resolve conflict first");
        }

        ObjectInserter ow = r.newObjectInserter();
        try {
            ObjectId oid = dc.writeTree(ow);
            return GitObjectId.of(oid);
        } finally {
            ow.release();
        }
    }

    /**
     * Defaults: a real run, keepOpen on, no rollback-only mode and the no-op listener.
     */
    @Override
    protected void reset() {
        setDryRun(false);
        setKeepOpen(true);

        this.rollbackOnly = false;
        setListener(RewriteListener.NONE);
    }

    /**
     * A commit with any unhandled parent enqueues those parents and is not marked handled. It is
     * rewritten only on a pass where every parent is already handled. Example: C with an unhandled
     * parent B enqueues B; once B is handled, a later pass rewrites C.
     */
    private void processQueue() {
        while (!state.isEmpty()) {
            GitObjectId id = state.getQueueHead();
            keepAlive(id);

            RevCommit commit = bridge.parseCommit(id);

            RevCommit[] commits = commit.getParents();

            boolean hasUnprocessed = false;
            for (RevCommit parent : commits) {
                GitObjectId parentId = GitObjectId.of(parent);

                if (state.isHandled(parentId)) {
                    continue;
                }

                hasUnprocessed = true;
                state.enqueue(parentId);
            }

            // all parents are processed, so this commit can be rewritten
            if (!hasUnprocessed) {
                // A commit with parents is rewritten against their mappings; a parentless commit
                // may get a new root parent.
                if (commits.length > 0) {
                    rewriteCommit(commit, commits);
                } else {
                    rewriteRoot(commit);
                }

                // Marked handled even when nothing was mapped, so unchanged commits count as done
                // for their children.
                state.markHandled(id);
            }

            // save state of resolved commits
            if (!keepOpen) {
                state.flush();
            }
        }
    }

    /**
     * After dropping the parents the state flags, each remaining parent is swapped for its mapped
     * commit. If none is mapped, the commit keeps its place with no mapping.
     */
    private void rewriteCommit(RevCommit commit, RevCommit[] commits) {
        commits = filterParents(commit, commits);

        ObjectId[] parents = new ObjectId[commits.length];
        boolean hasNewId = false;

        for (int i = 0; i < commits.length; ++i) {
            RevCommit parent = commits[i];
            GitObjectId p = GitObjectId.of(parent);
            GitObjectId id = state.getMappedCommit(p);

            if (id != null) {
                parents[i] = id.getObjectId();

                hasNewId = true;
            } else {
                parents[i] = parent;
            }
        }

        if (!hasNewId) {
            return;
        }

        finishCommit(commit, commits, parents);
    }

    /**
     * A parentless commit is rewritten only when the state names a root parent for it. An
     * empty-tree copy of the commit is then passed as the old parent and the named root as the
     * new, and only parent.
     */
    private void rewriteRoot(RevCommit commit) {
        GitObjectId p = GitObjectId.of(commit);
        GitObjectId id = state.getRootParent(p);

        if (id == null) {
            return;
        }

        Preconditions.checkEquals(0, commit.getParentCount());

        RevCommit rootCommit = createEmptyCommit(commit);
        finishCommit(commit, new RevCommit[] {
            rootCommit
        }, new ObjectId[] {
            id.getObjectId()
        });
    }

    /**
     * Without keepOpen, the state is marked dirty and flushed before the build, so an interrupted
     * build is picked up by rewriteTree on the next run.
     */
    private void finishCommit(RevCommit commit, RevCommit[] commits, ObjectId[] parents) {
        if (!keepOpen) {
            state.setDirty(true);
            state.flush();
        }

        GitObjectId newCommitId;

        try {
            newCommitId = dryRun ? GitObjectId.of(commit.getTree()) : buildCommitTree(commit, commits,
                parents);
            Preconditions.checkNotNull(newCommitId);
        } catch (CheckoutException e) {
            if (keepOpen) {
                rollback();
            }

            throw e;
        } catch (IOException e) {
            rollback();

            throw RepositoryException.wrap(e);
        } catch (RepositoryException e) {
            rollback();
            throw e;
        }

        recordMapping(GitObjectId.of(commit), commit, parents, newCommitId);
    }

    /**
     * Writes the commit and maps old to new. Both ids are marked handled so processQueue never
     * enqueues either again, and dirty is cleared because the commit is finished.
     */
    private void recordMapping(GitObjectId oldId, RevCommit commit, ObjectId[] parents, GitObjectId newId) {
        GitObjectId commitId = createCommit(commit, parents, newId);

        state.mapCommit(oldId, commitId);

        state.markHandled(oldId);
        state.markHandled(commitId);

        state.setDirty(false);
    }

    /**
     * The first parent is always kept, and each later parent is dropped when the state reports it
     * as dropped for this commit. Example: parents P0, P1, P2 with only P2 dropped give P0, P1.
     */
    private RevCommit[] filterParents(RevCommit commit, RevCommit[] commits) {
        if (commits.length <= 1) {
            return commits;
        }

        List<RevCommit> filteredParents = new ArrayList<>(1);

        filteredParents.add(commits[0]);
        for (int i = 1; i < commits.length; ++i) {
            RevCommit parent = commits[i];
            GitObjectId objectId = GitObjectId.of(commit.getId());

            boolean sameTree = state.isParentDropped(objectId, GitObjectId.of(parent));

            if (!sameTree) {
                filteredParents.add(parent);
            }
        }

        return filteredParents.toArray(new RevCommit[0]);
    }

    /**
     * The id CommitMerger returns from the original and rewritten parent lists becomes the tree of
     * the rewritten commit.
     */
    private GitObjectId buildCommitTree(RevCommit commit, ObjectId[] filteredParents,
        ObjectId[] parents) throws IOException {
        List<GitObjectId> filteredParentIds = new ArrayList<>();

        for (ObjectId oid : filteredParents) {
            filteredParentIds.add(GitObjectId.of(oid));
        }

        List<GitObjectId> parentIds = new ArrayList<>();

        for (ObjectId oid : parents) {
            parentIds.add(GitObjectId.of(oid));
        }

        return CommitMerger.createMergeCommit(bridge, commit, filteredParentIds, parentIds, syncHandler);
    }

    /**
     * Copies the original commit's metadata, swaps in the new tree and parents, writes it and
     * gives it a reflog entry.
     */
    private GitObjectId createCommit(RevCommit commit, ObjectId[] parents, GitObjectId treeId) {
        CommitBuilder c = CommitUtils.toCommitBuilder(commit);
        c.setTreeId(treeId.getObjectId());
        c.setParentIds(parents);

        GitObjectId commitId = bridge.writeCommit(c);

        keepAlive(commitId);

        return commitId;
    }

    /**
     * Appends a HEAD ReflogEntry from the empty id to the commit, so the reflog refers to it and,
     * as its message says, it is held back from gc; skipped on a dry run.
     */
    public void keepAlive(GitObjectId commitId) {
        if (dryRun) {
            return;
        }

        bridge.appendToFile(RefName.HEAD_REF, new ReflogEntry(GitObjectId.empty(), commitId,
            new PersonIdent("prevent", "from@gc"), "Artificial commit to prevent from gc"));
    }

    /**
     * Gives each queued commit, and its mapped commit if there is one, a HEAD reflog entry before
     * any rewriting; skipped on a dry run.
     */
    private void preserveMappings() {
        if (dryRun) {
            return;
        }

        for (GitObjectId entry : state.listQueued()) {
            keepAlive(entry);

            GitObjectId foundObject = state.getMappedCommit(entry);

            if (foundObject != null) {
                keepAlive(foundObject);
            }
        }
    }

    /**
     * Copies the commit's metadata onto the tree from CommitUtils.resolveEmptyTree with no parents.
     */
    private RevCommit createEmptyCommit(RevCommit commit) {
        GitObjectId emptyTree = CommitUtils.resolveEmptyTree(bridge);
        CommitBuilder c = CommitUtils.toCommitBuilder(commit);
        c.setTreeId(emptyTree.getObjectId());
        c.setParentIds(new ObjectId[0]);

        GitObjectId root = bridge.writeCommit(c);
        return bridge.parseCommit(root);
    }
}
