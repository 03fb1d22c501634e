/*
 * Holds a remote's root URL and an optional base URL exactly as given, without checks. A null base
 * URL is what DefaultUrlProviderFormat stores by unsetting the key.
 */
package app.svn.branch;

import app.backup.sync.SvnLocation;

/**
 * The default UrlProvider: URLs kept in the remote's own config section.
 */
public class DefaultUrlProvider implements UrlProvider {
    private final SvnLocation url;
    private final SvnLocation baseUrl;

    public DefaultUrlProvider(SvnLocation url, SvnLocation baseUrl) {
        this.url = url;
        this.baseUrl = baseUrl;
    }

    public SvnLocation getRootUrl() {
        return url;
    }

    public SvnLocation getBaseUrl() {
        return baseUrl;
    }

    @Override
    public String toString() {
        // For example, a root with a base prints as "<root> (<base>)", and a null base leaves only
        // the root.
        return url + (baseUrl == null ? "" : " (" + baseUrl + ")");
    }
}
