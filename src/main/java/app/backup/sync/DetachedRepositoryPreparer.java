package app.backup.sync;

import java.io.IOException;
import java.util.Collection;

import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;

import app.process.errors.RepositoryException;
import app.svn.branch.BranchLayout;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.SvnId;
import app.svn.branch.SvnRemoteConfig;

/**
 * Readies a detached repository for the history of a remote from the main fetch revision: a
 * missing repository is created as a mirror of the remote, in compatibility mode or not, and each
 * ref of the remote's layout that the repository holds is set back to its last commit fetched at
 * or before that revision, or deleted when it has none, so that the fetch that follows fetches
 * the rest. With -1 no ref is set back.
 */
public class DetachedRepositoryPreparer extends BaseOperation {
    private final SvnLocation rootUrl;
    private final BranchLayout layout;
    private final RemoteName target;
    private final long fetchRevision;
    private boolean compatibilityMode;

    public DetachedRepositoryPreparer(GitSvnBridge2 bridge, SvnLocation rootUrl, BranchLayout layout, RemoteName target,
                        long fetchRevision) {
        super(bridge);
        this.rootUrl = rootUrl;
        this.layout = layout;
        this.target = target;
        this.fetchRevision = fetchRevision;
    }

    public void setCompatibilityMode(boolean compatibilityMode) {
        this.compatibilityMode = compatibilityMode;
    }

    @Override
    protected void runTask(ProgressMonitor pm) {
        if (!bridge.getLayout().exists()) {
            bridge.initialize(new SvnRemoteConfig(target, rootUrl, layout, null, null, true), false,
                    compatibilityMode, null, bridge.getEolSetting());
        }
        if (fetchRevision == -1) {
            return;
        }
        for (RefName ref : (Collection<RefName>) bridge.listRefs()) {
            if (layout.findPatternForRef(ref) != null) {
                setBack(ref);
            }
        }
    }

    private void setBack(RefName ref) {
        RevWalk walk = new RevWalk(bridge.getRepository());
        try {
            RevCommit commit = walk.parseCommit(bridge.requireObject(ref).getObjectId());
            // Along first parents, to the newest commit fetched at or before the revision.
            while (commit != null) {
                SvnId metadata = bridge.getMetadataStore().loadMetadata(GitObjectId.of(commit));
                if (metadata != null && metadata.getRevision() <= fetchRevision) {
                    break;
                }
                commit = commit.getParentCount() > 0 ? walk.parseCommit(commit.getParent(0)) : null;
            }
            RefUpdate update = bridge.getRepository().updateRef(ref.getName());
            update.setForceUpdate(true);
            RefUpdate.Result result;
            if (commit == null) {
                result = update.delete();
            } else {
                update.setNewObjectId(commit);
                result = update.update();
            }
            if (result == RefUpdate.Result.LOCK_FAILURE || result == RefUpdate.Result.IO_FAILURE
                    || result == RefUpdate.Result.REJECTED) {
                throw new RepositoryException("Cannot set " + ref + " back to r" + fetchRevision + ": " + result);
            }
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        } finally {
            walk.release();
        }
    }
}
