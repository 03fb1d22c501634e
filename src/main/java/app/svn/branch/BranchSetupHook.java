package app.svn.branch;

/**
 * matches tests a binding. The other methods take the config reader, its file name and a remote
 * name.
 */
public interface BranchSetupHook {
	boolean matches(BranchBinding binding);

	BranchBinding createBinding(GitSvnBridge2 repository, Config2 configReader, String configFile, String remote);

	void updateBinding(GitSvnBridge2 repository, Config2 configReader, String configFile, String remote,
					   BranchBinding binding);
}
