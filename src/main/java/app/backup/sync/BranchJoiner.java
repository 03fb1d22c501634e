package app.backup.sync;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import app.process.errors.RepositoryException;
import app.svn.branch.SvnRemote;
import app.svn.branch.FileUtils;
import app.svn.branch.GitSvnBridge2;

/**
 * Joins what a detached fetch of a remote fetched back into the mirror: the handler fetches the
 * branches and tags of the detached repository into it, the rev-map files of the detached
 * repository replace the mirror's, and the remote is recorded as fetched as far as in the
 * detached repository. The detached repository is removed then, so the next detached fetch starts
 * from the mirror again.
 */
public class BranchJoiner extends BaseOperation {
    private final RemoteName target;
    private final SyncHandler handler;

    public BranchJoiner(GitSvnBridge2 bridge, RemoteName target, SyncHandler handler) {
        super(bridge);
        this.target = target;
        this.handler = handler;
    }

    @Override
    protected void runTask(ProgressMonitor pm) {
        GitSvnBridge2 detached = bridge.withDirectory(bridge.getLayout().getDetachedDir());
        try {
            handler.fetchFrom(bridge, detached);
            File from = detached.getLayout().getAdminDir();
            File to = bridge.getLayout().getAdminDir();
            for (String path : (Collection<String>) detached.listFiles()) {
                FileUtils.copyFile(new File(from, path), new File(to, path));
            }
            SvnRemote fetched = detached.newSvnRemote(detached.getRemoteConfig().getRemote(target));
            SvnRemote joined = bridge.newSvnRemote(bridge.getRemoteConfig().getRemote(target));
            joined.setRevisionFetched(fetched.getEndRevision());
        } finally {
            detached.close();
        }
        try {
            org.eclipse.jgit.util.FileUtils.delete(bridge.getLayout().getDetachedDir(), org.eclipse.jgit.util.FileUtils.RECURSIVE);
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        }
        bridge.reopen();
    }
}
