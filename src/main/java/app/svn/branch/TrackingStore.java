/*
 * Declares reading and writing a local branch's tracking, which is the svn remote and remote ref
 * it follows, set from a remote and ref or from a branch pattern, and removing the tracking or the
 * branch itself.
 */
package app.svn.branch;

import app.backup.sync.BranchPattern;
import app.backup.sync.RemoteName;
import app.backup.sync.RefName;
import app.process.errors.RepositoryException;

/**
 * Which svn remote and remote ref each local branch tracks (GitSvnBridge2.getTrackingStore).
 */
public interface TrackingStore {
    RefName lookupBranch(RefName localRef);

    RemoteName lookupRemote(RefName localRef);

    void configureTracking(RefName localRef) throws RepositoryException;

    void trackRemoteRef(RefName localRef, RemoteName remote, RefName remoteRef) throws RepositoryException;

    void writeTracking(RefName localRef, RemoteName remote, BranchPattern pattern);

    void deleteBranch(RefName localRef);

    void removeTracking(RefName localRef);
}
