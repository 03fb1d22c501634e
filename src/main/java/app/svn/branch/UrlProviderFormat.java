package app.svn.branch;

/**
 * matches tests a binding. The other methods take the config store, the section and a remote
 * name.
 */
public interface UrlProviderFormat {
	boolean matches(UrlProvider binding);

	UrlProvider createBinding(GitSvnBridge2 repository, ConfigStore config, String section, String remote);

	void updateBinding(GitSvnBridge2 repository, ConfigStore config, String section, String remote,
					   UrlProvider binding);
}
