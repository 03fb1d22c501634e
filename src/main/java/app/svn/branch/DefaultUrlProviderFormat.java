/*
 * Reads and writes a remote's URLs under the remote's subsection of a config section, and claims
 * only DefaultUrlProvider instances. The changes are made in memory and reach the file only when
 * the ConfigStore is saved.
 */
package app.svn.branch;

import app.backup.sync.SvnLocation;

/**
 * The current format of a remote's URLs: keys "url" and, when set, "baseUrl".
 */
public class DefaultUrlProviderFormat implements UrlProviderFormat {
    public boolean matches(UrlProvider provider) {
        return provider instanceof DefaultUrlProvider;
    }

    public UrlProvider readProvider(GitSvnBridge2 repository, ConfigStore config, String section, String remote) {
        String url = config.getString(section, remote, "url");
        // Without a "url" key, the method returns null rather than a provider that has no root
        // URL.
        if (url == null) {
            return null;
        }
        String baseUrl = config.getString(section, remote, "baseUrl");
        return new DefaultUrlProvider(SvnLocation.parse(url), baseUrl == null ? null : SvnLocation.parse(baseUrl));
    }

    public void writeProvider(GitSvnBridge2 repository, ConfigStore config, String section, String remote,
                              UrlProvider provider) {
        config.setString(section, remote, "url", provider.getRootUrl().toString());
        // A null base URL unsets the key, so a base URL from an earlier write does not survive.
        if (provider.getBaseUrl() == null) {
            config.unset(section, remote, "baseUrl");
        } else {
            config.setString(section, remote, "baseUrl", provider.getBaseUrl().toString());
        }
        // The legacy format's key is removed, so the section holds only this format's keys after a
        // write.
        config.unset(section, remote, LegacyUrlProviderFormat.KEY);
    }
}
