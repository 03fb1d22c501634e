/*
 * Detects whether a Subversion URL sits in a trunk/branches/tags layout and builds branch mappings
 * for it. detect opens a session cache, lists directories at the peg revision and always clears
 * the cache afterwards. Three places are tried for a trunk directory: the URL itself, then its
 * parent if the URL ends in trunk, then its grandparent if the parent ends in branches or tags.
 * The first hit becomes the secondary entry beside the URL's own INITIAL entry. Static helpers
 * classify names and walk exception cause chains.
 */
package app.backup.sync;

import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.io.SVNRepository;

import app.process.errors.RepositoryException;
import app.svn.branch.BranchLayout;
import app.svn.branch.SvnSessionCache;
import app.svn.branch.Preconditions;

public class StandardLayout {

    /**
     * Entry for the URL itself, always using BranchLayout.INITIAL.
     */
    private final LayoutEntry main;

    /**
     * Entry for the directory that holds trunk, or null when no match was found.
     */
    private final LayoutEntry secondary;

    private final boolean hasSecondary;

    public static StandardLayout detect(SvnLocationAtRevision location, CredentialProvider cp) {
        return detectLayout(location.getLocationUrl(), location.getPegRevision(), cp);
    }

    /**
     * Walks the whole cause chain; true if any link is an SVNAuthenticationException.
     */
    public static boolean isAuthError(RepositoryException e) {
        Throwable m = e;
        while (m != null) {
            if (m instanceof SVNAuthenticationException) {
                return true;
            }

            m = m.getCause();
        }

        return false;
    }

    /**
     * Only the first SVNException in the chain with no cause decides. XML_MALFORMED, FS_NOT_FOUND
     * and RA_DAV_REQUEST_FAILED count as recoverable and any other code as unrecoverable; a
     * missing message or no such exception gives false.
     */
    public static boolean isUnrecoverable(RepositoryException e) {
        Throwable m = e;
        while (m != null) {
            if (m instanceof SVNException && m.getCause() == null) {
                SVNErrorMessage c = ((SVNException) m).getErrorMessage();
                if (c == null) {
                    return false;
                }

                SVNErrorCode errorCode = c.getErrorCode();
                boolean recoverable = errorCode == SVNErrorCode.XML_MALFORMED
                        || errorCode == SVNErrorCode.FS_NOT_FOUND
                        || errorCode == SVNErrorCode.RA_DAV_REQUEST_FAILED;
                return !recoverable;
            }

            m = m.getCause();
        }

        return false;
    }

    /**
     * Name checks ignore case, so TRUNK and Trunk both match.
     */
    public static boolean isTrunk(String name) {
        return "trunk".equalsIgnoreCase(name);
    }

    public static boolean isBranches(String name) {
        return "branches".equalsIgnoreCase(name);
    }

    public static boolean isTags(String name) {
        return "tags".equalsIgnoreCase(name);
    }

    private StandardLayout(LayoutEntry main, LayoutEntry secondary, boolean hasSecondary) {
        this.main = main;
        this.secondary = secondary;
        this.hasSecondary = hasSecondary;
    }

    public SvnLocationAtRevision getMainUrl() {
        return this.main.getUrl();
    }

    public BranchLayout getMainSpec() {
        return this.main.getSpec();
    }

    public LayoutEntry getMain() {
        return this.main;
    }

    public SvnLocationAtRevision getSecondaryUrl() {
        return this.secondary == null ? null : this.secondary.getUrl();
    }

    public BranchLayout getSecondarySpec() {
        return this.secondary == null ? null : this.secondary.getSpec();
    }

    public LayoutEntry getSecondary() {
        return this.secondary;
    }

    public boolean hasSecondaryLayout() {
        return this.hasSecondary;
    }

    private static StandardLayout detectLayout(SvnLocation location, long pegRevision,
        CredentialProvider credentials) {
        SvnSessionCache cache = SvnSessionCache.forProvider(credentials);

        try {
            return detectInRepo(location, pegRevision, cache);
        } finally {
            cache.clear();
        }
    }

    /**
     * Example: for .../proj/branches/b1, b1 holds no trunk and its tail isn't trunk, but its
     * parent ends in branches, so .../proj is listed and its trunk gives the secondary entry.
     */
    private static StandardLayout detectInRepo(SvnLocation location, long pegRevision,
        SvnSessionCache cache) {
        LayoutEntry selfLayout = new LayoutEntry(SvnLocationAtRevision.ofAt(location, pegRevision),
            BranchLayout.INITIAL, location);
        LayoutEntry parentLayout;

        parentLayout = findLayoutEntry(location, "", pegRevision, location, cache);
        if (parentLayout != null) {
            return new StandardLayout(selfLayout, parentLayout, true);
        }

        SvnLocation parent = location.getParent();
        if (parent == null) {
            return unmatched(selfLayout);
        }

        // Only a URL ending in trunk looks one level up.
        parentLayout = hasTrunkTail(location) ? findLayoutEntry(parent, "", pegRevision, location, cache) : null;
        if (parentLayout != null) {
            return new StandardLayout(selfLayout, parentLayout, true);
        }

        SvnLocation parentOfParent = parent.getParent();
        if (parentOfParent == null) {
            return unmatched(selfLayout);
        }

        // Only a parent named branches or tags makes the grandparent be searched, which covers a
        // URL pointing at a single branch or tag.
        parentLayout = hasBranchTail(parent) ? findLayoutEntry(parentOfParent, "", pegRevision, location, cache) : null;
        if (parentLayout != null) {
            return new StandardLayout(selfLayout, parentLayout, true);
        }

        return unmatched(selfLayout);
    }

    private static StandardLayout unmatched(LayoutEntry selfLayout) {
        return new StandardLayout(selfLayout, null, false);
    }

    /**
     * Builds a layout only when the listing holds a trunk directory, keeping each directory's real
     * spelling; a missing branches or tags directory falls back to the lowercase name. Example:
     * Trunk gives Trunk:refs/remotes/svn/Trunk. An RA_NOT_AUTHORIZED error is logged and counts as
     * no match; other errors are wrapped.
     */
    private static LayoutEntry findLayoutEntry(SvnLocation self, String path, long pegRevision,
        SvnLocation origin, SvnSessionCache cache) {
        List entries;

        try {
            entries = listDirectory(self, path, pegRevision, cache);
        } catch (SVNException e) {
            SVNErrorMessage message = e.getErrorMessage();

            if (message != null && message.getErrorCode() == SVNErrorCode.RA_NOT_AUTHORIZED) {
                Preconditions.log().warn(e.getMessage(), e);
                return null;
            }

            throw RepositoryException.wrap(e);
        }

        String trunkTail = null;
        String tagsTail = null;
        String branchesTail = null;
        for (Object o : entries) {
            SVNDirEntry f = (SVNDirEntry) o;

            if (isTrunkEntry(f)) {
                trunkTail = f.getName();
            } else if (isTagEntry(f)) {
                tagsTail = f.getName();
            } else if (isBranchEntry(f)) {
                branchesTail = f.getName();
            }
        }

        if (trunkTail == null) {
            return null;
        }

        if (tagsTail == null) {
            tagsTail = "tags";
        }
        if (branchesTail == null) {
            branchesTail = "branches";
        }

        BranchPattern trunk = new BranchPattern(trunkTail + ":"
                + "refs/remotes/svn/" + trunkTail);
        BranchPattern branches = new BranchPattern(branchesTail + "/*:"
                + "refs/remotes/svn/" + "branches/*");
        BranchPattern tags = new BranchPattern(tagsTail + "/*:"
                + "refs/remote-tags/svn/" + "tags/*");

        BranchLayout layout = new BranchLayout(trunk, branches, tags);
        return new LayoutEntry(SvnLocationAtRevision.ofAt(self, pegRevision), layout, origin);
    }

    /**
     * Throws ServerSideFileException when the path at that revision is not a directory.
     */
    private static List listDirectory(SvnLocation self, String path, long pegRevision,
        SvnSessionCache cache) throws SVNException {
        List entries = new ArrayList();

        SVNRepository svnObject = cache.openRepository(self, true);

        // A peg revision of -1 means the latest revision.
        long rev = pegRevision == -1 ? svnObject.getLatestRevision() : pegRevision;

        if (svnObject.getDir(path, rev, false, entries).getKind() != SVNNodeKind.DIR) {
            throw new ServerSideFileException(self.getPath());
        }
        return entries;
    }

    private static boolean hasTrunkTail(SvnLocation location) {
        return isTrunk(SVNPathUtil.tail(location.toSvnUrl().getPath()));
    }

    /**
     * A path with no tail to remove yields false before its tail is checked.
     */
    private static boolean hasBranchTail(SvnLocation parent) {
        String parentPath = parent.toSvnUrl().getPath();

        String parentParent = SVNPathUtil.removeTail(parentPath);
        if (parentParent == null) {
            return false;
        }

        String tail = SVNPathUtil.tail(parentPath);
        return isBranches(tail) || isTags(tail);
    }

    private static boolean isTrunkEntry(SVNDirEntry f) {
        String name = f.getName();

        return isDirectoryEntry(f) && isTrunk(name);
    }

    private static boolean isBranchEntry(SVNDirEntry f) {
        String name = f.getName();

        return isDirectoryEntry(f) && isBranches(name);
    }

    private static boolean isTagEntry(SVNDirEntry f) {
        String name = f.getName();

        return isDirectoryEntry(f) && isTags(name);
    }

    private static boolean isDirectoryEntry(SVNDirEntry f) {
        return f.getKind() == SVNNodeKind.DIR;
    }
}
