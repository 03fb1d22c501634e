package app.backup.sync;

import java.io.IOException;
import java.util.Collection;

import app.process.errors.RepositoryException;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.Preconditions;
import app.svn.branch.RevisionSpec;
import app.svn.branch.SvnRemoteConfig;

/**
 * Checks an svn branch out at a revision (-1 for its latest) as the local branch of its name:
 * the branch is fetched up to the revision first when the mirror does not hold it there, then the
 * local branch is set to the branch's commit at the revision, HEAD is linked to it, it tracks the
 * svn branch, and the handler checks it out in the work tree. The remote is the one named, or
 * with RemoteName.ALL the first whose layout has the branch; its config is backed up in the svn
 * state under backup-remote.
 */
public class CheckoutOperation extends BaseOperation {
    private final RemoteName remote;
    private final BranchPattern branch;
    private final long revision;
    private final boolean resume;
    private final SyncHandler handler;
    private FetchedCommitListener commitListener;
    private UpdatePolicy strategy;

    public CheckoutOperation(GitSvnBridge2 bridge, RemoteName remote, BranchPattern branch, long revision,
                             boolean resume, SyncHandler handler) {
        super(bridge);
        this.remote = remote;
        this.branch = branch;
        this.revision = revision;
        this.resume = resume;
        this.handler = handler;
    }

    /** The callback of the commits a fetch writes; unset, the strategy's. */
    public void setCommitListener(FetchedCommitListener commitListener) {
        this.commitListener = commitListener;
    }

    /** The policy a fetch runs under. */
    public void setStrategy(UpdatePolicy strategy) {
        this.strategy = strategy;
    }

    @Override
    protected void reset() {
        strategy = UpdatePolicy.defaults();
    }

    @Override
    protected void runTask(ProgressMonitor pm) {
        SvnRemoteConfig config = findRemote();
        // The remote's config is kept under backup-remote in the svn state, first, so that even an
        // interrupted checkout leaves it: a detached fetch registers the remote from there.
        config.saveConfig(bridge, bridge.getSvnState(), DetachedFetchTask.BACKUP_REMOTE_NAME);
        bridge.getSvnState().save();
        RefName local = RefName.of("refs/heads/" + branch.getName());
        // A resumed checkout that already made the local branch has nothing left to do.
        if (resume && bridge.findObject(local) != null) {
            return;
        }
        GitObjectId commit = commitAt(config);
        if (commit == null) {
            GluedFetcher fetcher = new GluedFetcher(bridge, config.getRemoteName(), handler);
            fetcher.setSettings(strategy);
            fetcher.setFetchListener(commitListener != null ? commitListener : strategy.getCommitListener());
            fetcher.setTargetRevision(revision);
            fetcher.run(pm);
            commit = commitAt(config);
        }
        if (commit == null) {
            throw new RepositoryException("Cannot check out " + branch.getPath() + " at "
                    + (revision == -1 ? "HEAD" : "r" + revision) + ": it has not been fetched");
        }
        Preconditions.log().info("Checking out " + branch.getRefName() + " as " + local);
        RefUpdateOperation.updateRefTo(bridge, local, commit, true);
        RefUpdateOperation.linkHeadTo(bridge, local);
        bridge.trackPattern(local, config.getRemoteName(), branch);
        if (!bridge.isBare()) {
            try {
                handler.checkOut(bridge, RevisionSpec.HEAD, true);
            } catch (IOException e) {
                throw RepositoryException.wrap(e);
            }
        }
    }

    private SvnRemoteConfig findRemote() {
        if (!RemoteName.ALL.equals(remote)) {
            return bridge.getRemoteConfig().getRemote(remote);
        }
        for (SvnRemoteConfig config : (Collection<SvnRemoteConfig>) bridge.getRemoteConfig().getRemotes()) {
            if (config.getBranchConfig().findPatternForRef(branch.getRefName()) != null) {
                return config;
            }
        }
        throw new RepositoryException("No svn remote has the branch " + branch);
    }

    /** The branch's commit at the revision, or null when the mirror has none. */
    private GitObjectId commitAt(SvnRemoteConfig config) {
        if (revision == -1) {
            return bridge.findObject(branch.getRefName());
        }
        return bridge.newSvnRemote(config).getRevisionMap(branch.getRefName()).getCommitAt(revision);
    }
}
