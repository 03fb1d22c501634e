package app.backup.sync;

import app.process.errors.MetadataException;
import app.process.errors.RepositoryException;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;

/**
 * An svn location: a repository URL with its path. The string form is the URI-encoded URL.
 */
public final class SvnLocation {
    private final SVNURL url;

    private SvnLocation(SVNURL url) {
        this.url = url;
    }

    public static SvnLocation fromUrl(SVNURL url) {
        return url == null ? null : new SvnLocation(url);
    }

    /** Parses a URI-encoded URL. */
    public static SvnLocation parse(String url) {
        try {
            return new SvnLocation(SVNURL.parseURIEncoded(url));
        } catch (SVNException e) {
            throw RepositoryException.wrap(e);
        }
    }

    public SVNURL toSvnUrl() {
        return url;
    }

    /** The decoded path of the URL, such as "/repo/trunk". */
    public String getPath() {
        return url.getPath();
    }

    /** The URL without its path: protocol, host and port. */
    public String getBasePath() {
        String full = url.toDecodedString();
        return full.substring(0, full.length() - url.getPath().length());
    }

    /** The location one level up, or null at the root of the host. */
    public SvnLocation getParent() {
        String path = url.getPath();
        if (path.length() == 0 || "/".equals(path)) {
            return null;
        }
        try {
            return new SvnLocation(url.removePathTail());
        } catch (SVNException e) {
            throw RepositoryException.wrap(e);
        }
    }

    /** The location of a path below this one; encoded tells whether the path is URI-encoded. */
    public SvnLocation resolve(String path, boolean encoded) {
        if (path == null || path.length() == 0) {
            return this;
        }
        try {
            return new SvnLocation(url.appendPath(path, encoded));
        } catch (SVNException e) {
            throw new MetadataException("Invalid path " + path + " under " + url, e);
        }
    }

    /** The same location without a trailing slash. */
    public SvnLocation normalize() {
        String text = url.toString();
        return text.endsWith("/") ? parse(text.substring(0, text.length() - 1)) : this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SvnLocation && url.toString().equals(((SvnLocation) o).url.toString());
    }

    @Override
    public int hashCode() {
        return url.toString().hashCode();
    }

    @Override
    public String toString() {
        return url.toString();
    }
}
