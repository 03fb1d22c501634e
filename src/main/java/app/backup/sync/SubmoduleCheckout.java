package app.backup.sync;

import java.io.IOException;

import app.process.errors.RepositoryException;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.Preconditions;
import app.svn.branch.RevisionSpec;
import app.svn.branch.SvnRemoteConfig;

/**
 * Checks out the commit of an svn branch at a revision (-1 = the branch's latest fetched commit) in
 * a submodule mirror: HEAD moves to it, then the handler checks it out in the index and work tree.
 */
class SubmoduleCheckout extends BaseOperation {
    private final SyncHandler handler;
    private boolean force;
    private BranchPattern branch;
    private long revision;

    SubmoduleCheckout(GitSvnBridge2 bridge, SyncHandler handler) {
        super(bridge);
        this.handler = handler;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public void checkoutAt(BranchPattern branch, long revision) {
        this.branch = branch;
        this.revision = revision;
    }

    @Override
    protected void validate() {
        Preconditions.checkNotNull(branch);
    }

    @Override
    protected void runTask(ProgressMonitor pm) {
        final FilePath commit = findCommit();
        if (commit == null) {
            throw new RepositoryException("No commit of " + branch + (revision < 0 ? "" : " at r" + revision)
                    + " in the repository at " + bridge.getLayout().getRoot());
        }
        if (!force) {
            handler.onFinish(bridge);
        }
        new RefUpdateOperation(bridge, RefName.HEAD_REF, commit).run(pm);
        try {
            handler.onAdd(bridge, new RevisionSpec(commit), force);
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        }
    }

    private FilePath findCommit() {
        if (revision < 0) {
            return bridge.findObject(branch.getRefName());
        }
        for (Object remote : bridge.getRemoteConfig().getRemotes()) {
            final SvnRemoteConfig config = (SvnRemoteConfig) remote;
            if (config.getBranchConfig().findPatternForRef(branch.getRefName()) != null) {
                return bridge.newSvnRemote(config).getRevisionMap(branch.getRefName()).getCommitAt(revision);
            }
        }
        return null;
    }
}
