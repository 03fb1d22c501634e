package app.svn.branch;

import app.backup.sync.SvnLocation;

/**
 * The older format of a remote's URL: one key "svn-url" and no base URL. No provider is saved in
 * it (matches is false), so the next save writes the current format (DefaultUrlProviderFormat).
 */
public class LegacyUrlProviderFormat implements UrlProviderFormat {
    static final String KEY = "svn-url";

    public boolean matches(UrlProvider provider) {
        return false;
    }

    public UrlProvider readProvider(GitSvnBridge2 repository, ConfigStore config, String section, String remote) {
        String url = config.getString(section, remote, KEY);
        return url == null ? null : new DefaultUrlProvider(SvnLocation.parse(url), null);
    }

    public void writeProvider(GitSvnBridge2 repository, ConfigStore config, String section, String remote,
                              UrlProvider provider) {
        config.setString(section, remote, KEY, provider.getRootUrl().toString());
    }
}
