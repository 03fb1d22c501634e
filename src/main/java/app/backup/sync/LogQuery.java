package app.backup.sync;

import app.process.errors.RepositoryException;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.SvnId;
import app.svn.branch.SvnRemoteConfig;

import java.io.IOException;
import java.util.Collection;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;

/**
 * Walks the fetched history of the mirror, newest first, and hands each commit's svn branch and
 * revision to a handler: the history of HEAD, or with allRefs that of every ref.
 */
public class LogQuery extends BaseOperation {
    private boolean wholeHistory;
    private boolean allRefs;
    private String pathFilter;
    private EmptyDirHandler handler;

    public LogQuery(GitSvnBridge2 bridge) {
        super(bridge);
    }

    /** With the whole history, every commit of the history is visited; without, only the newest. */
    public void setWholeHistory(boolean wholeHistory) {
        this.wholeHistory = wholeHistory;
    }

    public void setAllRefs(boolean allRefs) {
        this.allRefs = allRefs;
    }

    /** Only branches whose svn path lies below this path are visited; null visits all. */
    public void setPathFilter(String pathFilter) {
        this.pathFilter = pathFilter;
    }

    public void setHandler(EmptyDirHandler handler) {
        this.handler = handler;
    }

    @Override
    protected void runTask(ProgressMonitor pm) {
        Collection remotes = bridge.getRemoteConfig().getRemotes();
        RevWalk walk = new RevWalk(bridge.getRepository());
        try {
            if (allRefs) {
                for (Ref ref : bridge.getRepository().getAllRefs().values()) {
                    markStart(walk, ref.getObjectId());
                }
            } else {
                markStart(walk, bridge.getRepository().resolve(Constants.HEAD));
            }
            for (RevCommit commit : walk) {
                pm.checkCancel();
                SvnId svn = bridge.getMetadataStore().loadMetadata(GitObjectId.of(commit));
                SvnRemoteConfig remote = svn == null ? null : svn.findMatchingConfig(remotes);
                BranchPattern branch = remote == null ? null : svn.getBranchFor(remote);
                if (branch != null && (pathFilter == null || branch.getPath().startsWith(pathFilter))) {
                    handler.handle(branch, svn.getRevision());
                    if (!wholeHistory) {
                        return;
                    }
                }
            }
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        } finally {
            walk.release();
        }
    }

    private void markStart(RevWalk walk, ObjectId id) throws IOException {
        if (id == null) {
            return;
        }
        Object object = walk.parseAny(id);
        if (object instanceof RevCommit) {
            walk.markStart((RevCommit) object);
        }
    }
}
