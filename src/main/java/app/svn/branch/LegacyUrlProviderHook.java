package app.svn.branch;

import app.backup.sync.SvnLocation;

/**
 * The older format of a remote's URL: one key "svn-url" and no base URL. No binding is saved in
 * it (matches is false), so the next save writes the current format (UrlProviderHook).
 */
public class LegacyUrlProviderHook implements UrlProviderFormat {
    static final String KEY = "svn-url";

    public boolean matches(UrlProvider binding) {
        return false;
    }

    public UrlProvider createBinding(GitSvnBridge2 repository, ConfigStore configReader, String section, String remote) {
        String url = configReader.getString(section, remote, KEY);
        return url == null ? null : new DefaultUrlProvider(SvnLocation.parse(url), null);
    }

    public void updateBinding(GitSvnBridge2 repository, ConfigStore configReader, String section, String remote,
                              UrlProvider binding) {
        configReader.setString(section, remote, KEY, binding.getRootUrl().toString());
    }
}
