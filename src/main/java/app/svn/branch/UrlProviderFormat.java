package app.svn.branch;

/**
 * matches tests a provider. The other methods take the config store, the section and a remote
 * name.
 */
public interface UrlProviderFormat {
	boolean matches(UrlProvider provider);

	UrlProvider readProvider(GitSvnBridge2 repository, ConfigStore config, String section, String remote);

	void writeProvider(GitSvnBridge2 repository, ConfigStore config, String section, String remote,
					   UrlProvider provider);
}
