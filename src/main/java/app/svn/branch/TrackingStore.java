package app.svn.branch;

import app.backup.sync.BranchPattern;
import app.backup.sync.PathFilter2;
import app.backup.sync.RefName;
import app.process.errors.RepositoryException;

/**
 * Which svn remote and remote ref each local branch tracks (GitSvnBridge2.getRefStore).
 */
public interface TrackingStore {
    RefName lookupBranch(RefName localRef);

    PathFilter2 lookupRemote(RefName localRef);

    void configureTracking(RefName localRef) throws RepositoryException;

    void trackRemoteRef(RefName localRef, PathFilter2 remote, RefName remoteRef) throws RepositoryException;

    void writeTracking(RefName localRef, PathFilter2 remote, BranchPattern pattern);

    void deleteBranch(RefName localRef);

    void removeTracking(RefName localRef);
}
