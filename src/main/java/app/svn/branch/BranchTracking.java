package app.svn.branch;

import app.backup.sync.BranchPattern;
import app.backup.sync.RemoteName;
import app.backup.sync.RefName;
import app.process.errors.RepositoryException;

/**
 * This object encapsulates branch-related operations, such as tracking management.
 *
 */
public class BranchTracking implements TrackingStore {
	
	private final GitSvnBridge2 repository;
	
	public BranchTracking(GitSvnBridge2 repository) {
		this.repository = repository;
	}
	/**
	 * Non-branch refs yield null without consulting the fetch state.
	 */
	public RefName lookupBranch(RefName localRef) {
		if (!localRef.isBranch()) return null;
		return getStore().findBranch(localRef);
	}
	public RemoteName lookupRemote(RefName localRef) {
		if (!localRef.isBranch()) return null;
		return getStore().findRemote(localRef);
	}
	
	public void configureTracking(RefName localRef) throws RepositoryException {
		Preconditions.checkArgument(localRef.isBranch(), "Branch " + localRef + " is not local");
		final CommitHistory history=repository.openHistoryForRef(localRef);
		// The history is walked first; the emptiness check and the pattern and config lookups below
		// read the walked history.
		history.walk();
		if (history.isEmpty()) throw new RepositoryException("Local branch " + localRef + " has no fetched commits in the history");
				
		final BranchPattern pattern=history.getBranchPattern();
		final SvnRemoteConfig config=history.getRemoteConfig();
		// Both the pattern and the config are required; if either is missing, nothing is written
		// and the call throws.
		if (pattern!=null && config!=null) {
			writeTracking(localRef, config.getRemoteName(), pattern);
		} else throw new RepositoryException("Bad configuration or latest fetched commit signature");
	}
	public void trackRemoteRef(RefName localRef, RemoteName remote, RefName remoteRef) throws RepositoryException {
		// The pattern is chosen by matching the remote ref against the remote's branch layout; no
		// match throws.
		BranchPattern pattern=(repository.getRemoteConfig()).getRemote(remote).getBranchConfig().findPatternForRef(remoteRef);
		if (pattern==null) throw new RepositoryException("Ref " + remoteRef + " doesn't match any binding for remote " + remote);
		
		writeTracking(localRef, remote, pattern);
	}
	
	public void writeTracking(RefName localRef, RemoteName remote, BranchPattern pattern) {
		Preconditions.checkArgument(localRef.isBranch(), "Branch " + localRef + " is not local");
		// Only the pattern's ref is stored with the remote, not the pattern itself.
		getStore().setTracking(localRef, remote, pattern.getRefName());
	}
	
	public void deleteBranch(RefName localRef) {
		// Unlike the tracking methods, no isBranch check is made here.
		getStore().remove(localRef);
	}
	
	public void removeTracking(RefName localRef) {
		Preconditions.checkArgument(localRef.isBranch(), "Branch " + localRef + " is not local");
		getStore().clearTracking(localRef);
	}
	private FetchState getStore() {
		return repository.getSvnState();
	}
}
