package app.svn.edit;

import app.backup.sync.FetchedCommitListener;
import app.svn.branch.RevisionRefNamer;
import app.svn.branch.LogRevision;
import app.svn.branch.RevisionResolver;

import java.util.Collection;

/**
 * The per-revision sink of the editor chain: it receives the log entry of the revision being
 * replayed and writes the commits of the branches it touches.
 */
public interface RevisionEditor extends EditCallbacks {
    void setRevision(LogRevision revision);

    void setCachedRevision(long cachedRevision);

    void setCachedList(Collection cachedList);

    void setTracking(boolean on);

    void setRefNamer(RevisionRefNamer refNamer);

    void setPolicy(CommitPolicy policy);

    void setFetchListener(FetchedCommitListener fetchListener);

    void setBranchFilter(EmptyEditor branchFilter);

    void setBranchCache(RevisionResolver branchCache);
}
