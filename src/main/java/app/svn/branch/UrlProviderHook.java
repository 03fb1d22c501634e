package app.svn.branch;

import app.backup.sync.SvnLocation;

/**
 * The current format of a remote's URLs: keys "url" and, when set, "baseUrl".
 */
public class UrlProviderHook implements UrlProviderFormat {
    public boolean matches(UrlProvider binding) {
        return binding instanceof DefaultUrlProvider;
    }

    public UrlProvider createBinding(GitSvnBridge2 repository, ConfigStore configReader, String configFile, String remote) {
        String url = configReader.getString(configFile, remote, "url");
        if (url == null) {
            return null;
        }
        String baseUrl = configReader.getString(configFile, remote, "baseUrl");
        return new DefaultUrlProvider(SvnLocation.parse(url), baseUrl == null ? null : SvnLocation.parse(baseUrl));
    }

    public void updateBinding(GitSvnBridge2 repository, ConfigStore configReader, String configFile, String remote,
                              UrlProvider binding) {
        configReader.setString(configFile, remote, "url", binding.getRootUrl().toString());
        if (binding.getBaseUrl() == null) {
            configReader.unset(configFile, remote, "baseUrl");
        } else {
            configReader.setString(configFile, remote, "baseUrl", binding.getBaseUrl().toString());
        }
        configReader.unset(configFile, remote, LegacyUrlProviderHook.KEY);
    }
}
