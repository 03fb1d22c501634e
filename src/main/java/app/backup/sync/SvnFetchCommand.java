/*
 * Fetches Subversion revisions into Git by walking a commit's tree against a remote with a chain
 * of visitors. runTask runs a recursive, non-local FetchTask whose FetchCallback holds this
 * command. fetchRevisions builds the visitor chain from the option flags, then runs a tree walk
 * ordered by the comparator and filtered by refFilter. reset restores the defaults.
 */
package app.backup.sync;

import java.io.IOException;
import java.util.Comparator;

import org.tmatesoft.svn.core.SVNException;

import app.process.errors.RepositoryException;
import app.svn.branch.SvnRemote;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.walk.SvnCompareVisitor;
import app.svn.branch.walk.FilteringVisitor;
import app.svn.branch.walk.TreeWalkRunner;
import app.svn.branch.walk.WalkedTree;
import app.svn.branch.walk.WalkTask;
import app.svn.branch.walk.visit.BranchVisitor;
import app.svn.branch.walk.visit.DefaultEntryFilter;
import app.svn.branch.walk.visit.UnchangedVisitor;
import app.svn.branch.walk.visit.EntryFilter;
import app.svn.branch.walk.visit.GitIgnoreVisitor;
import app.svn.branch.walk.visit.PruneVisitor;
import app.svn.branch.walk.visit.MissingObjectVisitor;
import app.svn.branch.walk.visit.SinkVisitor;
import app.svn.branch.walk.visit.TagVisitor;
import app.svn.branch.walk.visit.WalkMode;

/**
 * fetcher
 */
public class SvnFetchCommand extends BaseOperation {

    /**
     * Adds a BranchVisitor in fetchRevisions; reset sets it false.
     */
    private boolean trackBranches;

    /**
     * Adds a TagVisitor in fetchRevisions; reset sets it false.
     */
    private boolean followTags;

    /**
     * Adds a PruneVisitor ahead of the sink; reset sets it false.
     */
    private boolean allowPrune;

    /**
     * Given to the runner as its visitor; reset sets ACCEPT_ALL.
     */
    private TreeVisitor refFilter;

    /**
     * Order the runner walks in; reset sets TreeWalkRunner.DEFAULT_ORDER.
     */
    private Comparator refComparator;

    public SvnFetchCommand(GitSvnBridge2 bridge) {
        super(bridge);
    }

    @Override
    protected void runTask(ProgressMonitor pm) {
        FetchTask task = new FetchTask(bridge);
        task.setRecursive(true);
        task.setLocal(false);

        task.setCallback(new FetchCallback(this));

        task.run(pm);
    }

    @Override
    protected void validate() {
    }

    public void setTrackBranches(boolean trackBranches) {
        this.trackBranches = trackBranches;
    }

    public void setFollowTags(boolean followTags) {
        this.followTags = followTags;
    }

    public void setPrune(boolean prune) {
        this.allowPrune = prune;
    }

    public void setFilter(TreeVisitor refFilter) {
        this.refFilter = refFilter;
    }

    public void setComparator(Comparator comparator) {
        this.refComparator = comparator;
    }

    @Override
    protected void reset() {
        setFilter(TreeVisitor.ACCEPT_ALL);
        setComparator(TreeWalkRunner.DEFAULT_ORDER);

        setTrackBranches(false);
        setFollowTags(false);
        setPrune(false);
    }

    /**
     * Compares the tree of commit id with the remote's branch under pattern up to revision newRev.
     * I/O and SVN failures from the walk are both wrapped as RepositoryException.
     */
    final void fetchRevisions(RemoteName remote, GitObjectId id, BranchPattern pattern, long newRev) {
        GitObjectId commitTree = bridge.commitTreeOf(id);

        TreeWalkRunner runner = new TreeWalkRunner();
        EntryFilter entryFilter = new DefaultEntryFilter(bridge);

        WalkedTree walkedTree = new WalkedTree(bridge, commitTree);
        SvnRemote svnRemote = bridge
                .newSvnRemote(bridge.getRemoteConfig().getRemote(remote));

        SvnCompareVisitor compareVisitor = new SvnCompareVisitor(bridge, svnRemote, entryFilter,
                WalkMode.DEFAULT_MODE, pattern, newRev);

        // The GitIgnoreVisitor is always added first and the FilteringVisitor last. The tag,
        // branch and prune visitors are added only when their flags are set.
        compareVisitor.addVisitor(new GitIgnoreVisitor());
        if (followTags) {
            compareVisitor.addVisitor(new TagVisitor(bridge));
        }
        if (trackBranches) {
            compareVisitor.addVisitor(new BranchVisitor(bridge,
                    svnRemote, pattern));
        }
        compareVisitor.addVisitor(new MissingObjectVisitor(bridge));
        compareVisitor.addVisitor(new UnchangedVisitor());
        if (allowPrune) {
            // The prune and sink visitors share the compare visitor's state, so both act on the same
            // walk.
            compareVisitor.addVisitor(new PruneVisitor(bridge,
                    compareVisitor.getState()));
        }
        compareVisitor.addVisitor(new SinkVisitor(bridge,
                compareVisitor.getState(), compareVisitor.getSink()));
        compareVisitor.addVisitor(new FilteringVisitor(WalkMode.DEFAULT_MODE, entryFilter
                .createFilter(pattern, newRev)));

        runner.add(new WalkTask(walkedTree, compareVisitor, "", true));

        runner.setComparator(refComparator);
        runner.setVisitor(refFilter);
        runner.setRecursive(true);
        try {
            runner.run();
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        } catch (SVNException e) {
            throw RepositoryException.wrap(e);
        }
    }
}
