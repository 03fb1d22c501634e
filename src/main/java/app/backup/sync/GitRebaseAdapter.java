/*
 * Rewrites the history behind HEAD onto a target commit, then rebuilds the index from the result.
 * Configuration and file-filter queries are forwarded to an OptionsSource. rebaseOnto walks the
 * commits reachable from HEAD, minus those reachable from copyfrom, and replays them oldest first
 * through replayCommit, so each new commit becomes the parent of the next. It then moves HEAD to
 * the last new commit and calls checkOut to load that commit's tree into the index. Several
 * handler methods are not supported and throw UnsupportedOperationException.
 */
package app.backup.sync;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheBuilder;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.merge.MergeStrategy;
import org.eclipse.jgit.merge.Merger;
import org.eclipse.jgit.merge.ThreeWayMerger;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.util.FS;

import app.svn.branch.CommitUtils;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.Preconditions;
import app.svn.branch.RevisionSpec;
import app.process.errors.CheckoutException;
import app.process.errors.RepositoryException;

class GitRebaseAdapter implements SyncHandler {

    /**
     * Answers readConfigFlag, getFileSystem, isFileAllowed and isDirAllowed; no other method here
     * uses it.
     */
    private final OptionsSource delegate;

    public GitRebaseAdapter(OptionsSource delegate) {
        this.delegate = delegate;
    }

    public boolean isAvailable() {
        return true;
    }

    public boolean readConfigFlag(GitSvnBridge2 ctx, String section, String name,
                             boolean defaultValue) {
        return delegate.readConfigFlag(ctx, section, name, defaultValue);
    }

    public FS getFileSystem() {
        return delegate.getFileSystem();
    }

    public boolean isFileAllowed(File file) {
        return delegate.isFileAllowed(file);
    }

    public boolean isDirAllowed(File dir) {
        return delegate.isDirAllowed(dir);
    }

    public void checkWorkTree(GitSvnBridge2 ctx) {
        throw new UnsupportedOperationException();
    }

    public void onDelete(GitSvnBridge2 currentCtx, String path) {
        throw new UnsupportedOperationException();
    }

    public void fetchFrom(GitSvnBridge2 currentCtx, GitSvnBridge2 fromCtx) {
        throw new UnsupportedOperationException();
    }

    public void createRepository(GitSvnBridge2 ctx, boolean createEmpty, boolean bare) {
        throw new UnsupportedOperationException();
    }

    public void onStart(GitSvnBridge2 ctx) {
        throw new UnsupportedOperationException();
    }

    @SneakyThrows
    public void rebaseOnto(GitSvnBridge2 ctx, RevisionSpec rev, GitObjectId copyfrom,
                       GitObjectId copyto) {
        ctx.reopen();
        final Repository repo = ctx.getRepository();
        GitObjectId master = ctx.requireObject(RefName.HEAD_REF);
        final RevWalk rw = new RevWalk(repo);
        try {
            final RevCommit masterHead =
                    rw.lookupCommit(GitObjectId.toObjectId(master));
            final RevCommit copyTo = ctx.parseCommit(copyto);
            final RevTree copyToTree = copyTo.getTree();
            // Resets the walk before marking, so the traversal starts only from the points set
            // below.
            rw.reset();
            rw.markStart(masterHead);
            final boolean recreate;
            if (copyfrom != null) {
                final RevCommit copyFrom =
                        rw.lookupCommit(GitObjectId.toObjectId(copyfrom));
                // Commits reachable from copyfrom are left out of the walk. With copyfrom null,
                // every commit reachable from HEAD is replayed and recreate stays false, so each
                // tree is reused without merging.
                rw.markUninteresting(copyFrom);
                // Each replayed commit gets its tree merged with the new parent's, so the changes of
                // copyto since the commits' base are kept.
                recreate = true;
            } else {
                recreate = false;
            }
            rw.setRevFilter(RevFilter.ALL);
            final List<RevCommit> newestCommits = new ArrayList<>();
            // The walk yields the newest commits first, and each one is re-read through ctx before
            // it is stored.
            for (Iterator<RevCommit> commits = rw.iterator();
                 commits.hasNext(); ) {
                final RevCommit cc = commits.next();
                newestCommits.add(
                        ctx.parseCommit(GitObjectId.of(cc.getId())));
            }
            // When there is nothing to replay, HEAD is simply moved to copyto.
            ObjectId head = GitObjectId.toObjectId(copyto);
            if (newestCommits.size() > 0) {
                RevCommit ncc = copyTo;
                // Runs from the end of the list, so the oldest commit goes first. Example: the
                // walk gives C3, C2, C1; C1 is replayed onto copyto as C1', C2 onto C1', C3 onto
                // C2', and C3' becomes HEAD.
                for (int x = newestCommits.size() - 1; x >= 0; x--) {
                    ncc = replayCommit(ctx, newestCommits.get(x), ncc,
                            recreate);
                }
                head = ncc;
            }
            // HEAD is moved before checkOut, so the index is built from the same commit that HEAD
            // names.
            new RefUpdateOperation(ctx, RefName.HEAD_REF,
                    GitObjectId.of(head))
                    .run(ProgressMonitor.DEFAULT);
            checkOut(ctx, new RevisionSpec(GitObjectId.of(head)), false);
        } finally {
            rw.dispose();
        }
    }

    @SneakyThrows
    public void checkOut(GitSvnBridge2 ctx, RevisionSpec rev, boolean force) {
        // Only revisions that carry an object id are supported; any other spec throws
        // UnsupportedOperationException.
        if (rev.hasObjectId()) {
            try {
                final GitObjectId revision = CommitUtils.resolveTreeish(ctx, rev);
                final Repository repo = ctx.getRepository();
                final DirCache dc = new DirCache(repo.getIndexFile(), repo.getFS());
                // The index stays locked from here until commit, so the read, rebuild and write
                // happen as one replacement. A failure releases the lock.
                dc.lock();
                try {
                    final DirCacheBuilder builder = dc.builder();
                    final ObjectReader ow = repo.getObjectDatabase().newReader();
                    try {
                        // Adds every entry of the resolved tree under an empty path prefix at
                        // stage 0, so the index mirrors that tree with no conflict stages; only
                        // the index is written, never working-tree files.
                        builder.addTree("".getBytes(), 0, ow, GitObjectId.toObjectId(revision));
                    } finally {
                        ow.release();
                    }
                    builder.finish();
                    // write fills the lock file, and commit then puts it in place as the index.
                    dc.write();
                    dc.commit();
                } finally {
                    dc.unlock();
                }
            } catch (IOException e) {
                throw RepositoryException.wrap(e);
            }
        } else {
            throw new UnsupportedOperationException();
        }

    }

    private boolean differs(final ObjectId revisionTree, final ObjectId treeId) {
        return !revisionTree.equals(treeId);
    }

    @SneakyThrows
    private RevCommit replayCommit(GitSvnBridge2 repoCtx, RevCommit oldcommit,
                                   RevCommit newparent, boolean recreate) {
        ObjectId[] previous = oldcommit.getParents();
        // The old first parent is the base of the merge below; read here, before it is replaced.
        final ObjectId base = previous.length == 0 ? null : previous[0];
        // A root commit gets newparent as its only parent. Otherwise only the first parent is
        // swapped, and any further merge parents are kept.
        if (previous.length == 0) {
            previous =
                    new ObjectId[]{newparent};
        } else {
            previous[0] = newparent;
        }
        final CommitBuilder builder =
                CommitUtils.toCommitBuilder(oldcommit);
        if (recreate) {
            // The in-memory merge combines newparent and the old commit against the old first
            // parent without touching the working tree; the cast exposes setBase.
            final Merger merge =
                    MergeStrategy.SIMPLE_TWO_WAY_IN_CORE
                            .newMerger(repoCtx.getRepository());
            ((ThreeWayMerger) merge).setBase(base);
            // A false result means the trees conflict, and the replay stops with an exception.
            // HEAD stays unchanged, because rebaseOnto updates the ref only after all replays.
            if (!merge.merge(new ObjectId[]{newparent, oldcommit})) {
                throw new RepositoryException(
                        "Couldn't merge commits: " + newparent + " and " +
                                oldcommit);
            }
            builder.setTreeId(merge.getResultTreeId());
        }
        // Without recreate the tree comes from toCommitBuilder unchanged, and only the parents
        // differ.
        builder.setParentIds(previous);
        final GitObjectId newCommitId = repoCtx.writeCommit(builder);
        // Re-read so the caller gets a parsed commit that can serve as the next replay's parent.
        return repoCtx.parseCommit(newCommitId);
    }


    /**
     * Forwards to the shared HeadMerger instance.
     */
    public void mergeIntoHead(GitSvnBridge2 ctx, List<GitObjectId> commitIds)
            throws CheckoutException {
        HeadMerger.INSTANCE.mergeIntoHead(ctx, commitIds);
    }

}
