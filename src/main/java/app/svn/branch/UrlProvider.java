package app.svn.branch;

import app.backup.sync.SvnLocation;

/**
 * Where a remote's svn URLs come from: the root URL fetched from, and the base URL written into
 * the history instead of it (null when none).
 */
public interface UrlProvider {
    SvnLocation getRootUrl();

    SvnLocation getBaseUrl();
}
