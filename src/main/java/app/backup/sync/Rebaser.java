/*
 * Moves the commits of a source ref onto a target ref. rebase first builds a plan from the two
 * histories and applies it with HistoryRewriter; a CheckoutException from that path makes it fall
 * back to the handler's rebaseOnto. Planning walks source history back to the first commit also in
 * target history, takes the target commits listed ahead of that point, pairs the oldest commits
 * with matching trees, and records mappings, handled commits, dropped parents and a root in a
 * RewriteState. When no plan is needed, the source ref is set to the target's commit instead.
 */
package app.backup.sync;

import app.process.errors.CheckoutException;
import app.process.errors.RepositoryException;
import app.svn.branch.CommitUtils;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.Preconditions;
import app.svn.branch.RevisionSpec;
import app.svn.branch.walk.CommitIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;

public class Rebaser {
    private final GitSvnBridge2 repository;
    private final SyncHandler rebaseCallback;

    public Rebaser(GitSvnBridge2 repository,
                   SyncHandler rebaseCallback) {
        this.repository = repository;
        this.rebaseCallback = rebaseCallback;
    }

    public void rebase(RefName source, RefName target) throws RepositoryException {
        // A null source means HEAD.
        RefName sourceRef = source == null ? RefName.HEAD_REF : source;
        try {
            rebaseWithReplace(sourceRef, target);
        } catch (CheckoutException e) {
            // Only CheckoutException triggers the fallback; it is logged and the handler's rebase
            // is tried with the same refs.
            Preconditions.log().errorWithCause("Rebase with replace-commit failed: " + e.getMessage() + "; trying to perform \"git rebase\"", e);
            rebaseWithGit(sourceRef, target);
        }
    }

    private void rebaseWithGit(RefName source, RefName target) throws RepositoryException {
        try {
            // curHead is null when the last commit of the source history is absent from the target
            // history, otherwise it is the target's object.
            GitObjectId curHead = isRootMissingFrom(source, target) ? null : repository.requireObject(target);
            rebaseCallback.rebaseOnto(repository, new RevisionSpec(source), curHead,
                    repository.requireObject(target));
        } catch (IOException ioe) {
            throw RepositoryException.wrap(ioe);
        }
    }

    private void rebaseWithReplace(RefName source, RefName target) {
        RewriteState replacements = findRebasePlan(
            CommitUtils.getCommitForRef(repository, source),
                CommitUtils.getCommitForRef(repository, target));

        // A null plan means there is nothing to rewrite, so the source ref is just pointed at the
        // target commit.
        if (replacements != null) {
            applyRebaseOps(replacements);

        } else {
            rebaseSimple(source, target);
        }
    }

    private void applyRebaseOps(RewriteState replacements) {
        HistoryRewriter rewriter = new HistoryRewriter(repository, replacements, rebaseCallback);
        rewriter.setListener(new RefUpdateListener(repository, rebaseCallback, null));
        rewriter.setKeepOpen(true);
        rewriter.run(ProgressMonitor.DEFAULT);
    }

    private void rebaseSimple(RefName source, RefName target) {
        GitObjectId curHead = repository.requireObject(target);
        // The work tree is checked before the ref moves.
        rebaseCallback.checkWorkTree(repository);
        RefUpdateOperation.applyRefWithHandler(repository, source,
                new RevisionSpec(curHead), rebaseCallback);
    }

    private RewriteState findRebasePlan(RevCommit srcHead, RevCommit dstHead) {
        RevWalk rw = new RevWalk(repository.getRepository());

        try {
            return findRebasePlanWithWalk(srcHead, dstHead, rw);
        } finally {
            rw.dispose();
        }
    }

    /**
     * Example: with target commits [T2, T1, B, A] and a source walk giving S2, S1, B, useCommits
     * becomes [S2, S1], basePoint B and prevCommits [T2, T1]. If no source commit is in target
     * history, basePoint stays null and prevCommits is the whole target list.
     */
    private RewriteState findRebasePlanWithWalk(RevCommit srcHead, RevCommit dstHead, RevWalk rw) {

        // Get current head commits history

        List<RevCommit> tgtCommits = CommitUtils.collectCommitIds(repository, dstHead);

        // Find merge base

        List<RevCommit> useCommits = new ArrayList<RevCommit>();
        RevCommit basePoint = null;

        CommitIterator history = CommitUtils.newHistoryIterator(rw, srcHead);
        while (history.hasNext()) {
            RevCommit commit = history.next();
            // Each step scans the whole target list, so the cost grows with both history lengths.
            if (containsCommit(tgtCommits, commit)) {
                basePoint = commit;
                break;
            } else {
                useCommits.add(commit);
            }
        }

        // Remove everything after merge base

        List<RevCommit> prevCommits = sublistBefore(tgtCommits, basePoint);

        return buildPlan(useCommits, prevCommits, basePoint);
    }

    private RewriteState buildPlan(List<RevCommit> useCommits, List<RevCommit> prevCommits, RevCommit basePoint) {
        // Find suitable rebase base

        RewriteState replacements = newRebaseOps();

        // The replacement state made above is discarded in this case.
        if (isEmpty(useCommits)) {
            // Source is an ancestor of target, nothing to rebase
            return null;
        }

        // A root commit with no parents skips pairing and is later given a new root parent instead
        // of a mapped parent.
        RevCommit newBase = Preconditions.checkNotNull((RevCommit)lastOrNull(useCommits));
        if (!hasNoParents(newBase)) {
            // Pair the oldest commits whose trees are identical

            pairUntilMismatch(useCommits, prevCommits, replacements);

            if (isEmpty(useCommits)) {
                // Every source commit has a matching target commit, nothing to rebase
                return null;
            }
        }
        RevCommit useHead = useCommits.get(0);

        // With no target commits past the base, the base itself becomes the new parent.
        RevCommit prevBase = Preconditions.checkNotNull(prevCommits.size() == 0 ? basePoint : prevCommits.get(0));

        addCommits(replacements, prevCommits, useHead);
        // After pairing, the last remaining source commit may differ from newBase, so it is looked
        // up again.
        addParentPair((RevCommit) lastOrNull(useCommits), prevBase, replacements);
        addPairs(replacements, useCommits, prevCommits);

        return replacements;
    }

    /**
     * Adds one dropParent per combination, so 2 source commits and 3 target commits give 6 calls.
     */
    private void addPairs(RewriteState replacements, List<RevCommit> useCommits, List<RevCommit> prevCommits) {
        for (RevCommit useCommit: useCommits) {
            GitObjectId useId = GitObjectId.of(useCommit.getId());
            for (RevCommit commit: prevCommits) {
                replacements.dropParent(useId,
                        GitObjectId.of(commit.getId()));
            }
        }
    }

    private boolean isEmpty(List<RevCommit> commits) {
        return commits.size() == 0;
    }

    private RewriteState newRebaseOps() {
        return new DefaultRewriteState(repository);
    }

    private void addCommits(RewriteState replacements, List<RevCommit> prevCommits, RevCommit useHead) {
        addDroppedCommits(replacements, prevCommits);
        // The rewrite root is whatever HEAD currently resolves to, not the source ref.
        replacements.setRoot(repository.resolveRefTarget(RefName.HEAD_REF));

        replacements.enqueue(GitObjectId.of(useHead));
    }

    private void addParentPair(RevCommit newBase, RevCommit prevBase, RewriteState replacements) {
        // A commit with parents has its first parent mapped to prevBase; only parent 0 is
        // considered.
        if (!hasNoParents(newBase)) {
            addPick(replacements, newBase.getParent(0), prevBase);
        } else {
            addReplace(replacements, newBase, prevBase);
        }
    }

    private boolean isRootMissingFrom(RefName source, RefName target) {
        RevCommit useHead = CommitUtils.getCommitForRef(repository, source);
        // Fails when the source history list is empty.
        RevCommit useBase = Preconditions.checkNotNull((RevCommit)lastOrNull(CommitUtils.collectCommitIds(repository, useHead)));

        RevCommit dstHead = CommitUtils.getCommitForRef(repository, target);

        List<RevCommit> dstCommits = CommitUtils.collectCommitIds(repository, dstHead);

        return !containsCommit(dstCommits, useBase);
    }

    private boolean hasNoParents(RevCommit commit) {
        return commit.getParentCount() == 0;
    }

    /**
     * Compares the last entries of both lists: with [S2, S1] and [T2, T1], matching trees for S1
     * and T1 map S1 to T1 and remove both, then S2 is tried against T2; the first mismatch or an
     * empty list stops it.
     */
    private void pairUntilMismatch(List<RevCommit> useCommits, List<RevCommit> prevCommits, RewriteState replacements) {
        while (true) {
            RevCommit useBase = (RevCommit) lastOrNull(useCommits);
            RevCommit prevBase = (RevCommit) lastOrNull(prevCommits);
            if (useBase == null || prevBase == null) {
                break;
            }
            if (sameTree(useBase, prevBase)) {
                addPick(replacements, useBase, prevBase);

                useCommits.remove(useBase);
                prevCommits.remove(prevBase);
            } else {
                break;
            }
        }
    }

    private void addDroppedCommits(RewriteState replacements, List<RevCommit> prevCommits) {
        for (RevCommit commit: prevCommits) {
            replacements.markHandled(GitObjectId.of(commit));
        }
    }

    private void addPick(RewriteState replacements, RevCommit commit, RevCommit rewrite) {
        replacements.mapCommit(GitObjectId.of(commit.getId()), GitObjectId.of(rewrite.getId()));
    }

    private void addReplace(RewriteState replacements, RevCommit commit, RevCommit rewrite) {
        replacements.setRootParent(GitObjectId.of(commit.getId()), GitObjectId.of(rewrite.getId()));
    }

    /**
     * A null or unfound base returns the whole list; otherwise the result is a subList view, so
     * removals from it also change the list it came from.
     */
    private List<RevCommit> sublistBefore(List<RevCommit> after, RevCommit basePoint) {
        if (basePoint == null) {
            return after;
        }
        int basePos = indexOfCommit(after, basePoint);
        if (basePos == -1) {
            return after;
        }
        return after.subList(0, basePos);
    }

    private int indexOfCommit(List<RevCommit> basePointLog, RevCommit basePoint) {
        for(int i = 0; i < basePointLog.size(); i ++) {
            if (sameId(basePointLog.get(i), basePoint)) return i;
        }
        return -1;
    }

    private boolean containsCommit(List<RevCommit> commits, RevCommit wanted) {
        for (RevCommit commit: commits) {
            if (sameId(commit, wanted)) return true;
        }
        return false;
    }

    private boolean sameId(RevCommit left, RevCommit right) {
        return left.getId().equals(right.getId());
    }

    private boolean sameTree(RevCommit a, RevCommit b) {
        return a.getTree().getId().equals(b.getTree().getId());
    }

    /**
     * Returns null for an empty list, which callers use as a stop signal.
     */
    private Object lastOrNull(List l) {
        return l.size() == 0 ? null : l.get(l.size() - 1);
    }
}
