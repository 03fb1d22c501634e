package app.svn.branch;

import app.backup.sync.Commit;

/**
 * The default UrlProvider: URLs kept in the remote's own config section.
 */
public class DefaultUrlProvider implements UrlProvider {
    private final Commit url;
    private final Commit baseUrl;

    public DefaultUrlProvider(Commit url, Commit baseUrl) {
        this.url = url;
        this.baseUrl = baseUrl;
    }

    public Commit getRootUrl() {
        return url;
    }

    public Commit getBaseUrl() {
        return baseUrl;
    }

    @Override
    public String toString() {
        return url + (baseUrl == null ? "" : " (" + baseUrl + ")");
    }
}
