package app.svn.branch;

import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

import app.backup.sync.SvnLocation;
import app.process.errors.MetadataException;

/**
 * Where an svn submodule's repository lies: an absolute svn location, or a path relative to the
 * svn location of the mirror that holds the submodule, so that it follows that mirror when it
 * moves.
 */
public class SubmoduleLocation {
    private final SvnLocation url;
    private final String relativePath;

    /**
     * An absolute location.
     */
    public SubmoduleLocation(SvnLocation url) {
        this(url, null);
    }

    private SubmoduleLocation(SvnLocation url, String relativePath) {
        this.url = url;
        this.relativePath = relativePath;
    }

    /**
     * Relative to base when root lies below base, else absolute.
     */
    public static SubmoduleLocation of(SvnLocation root, SvnLocation base) {
        if (base != null) {
            String basePath = base.normalize().toString();
            String rootPath = root.normalize().toString();
            if (SVNPathUtil.isAncestor(basePath, rootPath)) {
                return relative(SVNPathUtil.getRelativePath(basePath, rootPath));
            }
        }
        return new SubmoduleLocation(root.normalize());
    }

    public static SubmoduleLocation relative(String relativePath) {
        return new SubmoduleLocation(null, relativePath);
    }

    public boolean isRelative() {
        return relativePath != null;
    }

    /**
     * The absolute location, or the relative path for a relative location.
     */
    public String getValue() {
        return isRelative() ? relativePath : url.toString();
    }

    /**
     * The svn location of the submodule; a relative location resolves against the svn location of
     * the holding mirror.
     */
    public SvnLocation resolveUrl(MirrorLocation mirror, String ownerUrl) {
        if (!isRelative()) {
            return url;
        }
        SvnLocation base = mirror.getSvnUrl();
        if (base == null) {
            throw new MetadataException("Cannot resolve relative svn submodule location \"" + relativePath
                    + "\"" + (ownerUrl == null ? "" : " of " + ownerUrl) + ": the repository has no svn location");
        }
        return base.resolve(relativePath, true);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SubmoduleLocation && getValue().equals(((SubmoduleLocation) o).getValue())
                && isRelative() == ((SubmoduleLocation) o).isRelative();
    }

    @Override
    public int hashCode() {
        return getValue().hashCode();
    }

    @Override
    public String toString() {
        return getValue();
    }
}
