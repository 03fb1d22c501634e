/*
 * Checks StandardLayout.detect on a local repository. Detection from a project root, from inside
 * trunk or from inside a branch resolves to the project directory. A directory holding only
 * branches has no secondary layout. The static checks find authentication and unrecoverable errors
 * by looking through a RepositoryException's cause chain.
 */
package app.backup.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;

import app.process.errors.RepositoryException;

public class StandardLayoutTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandardLayout detect(SvnCommits svn, String path) throws Exception {
        SvnLocation at = SvnLocation.fromUrl(svn.url.appendPath(path, false));
        // The location is taken at revision -1, and the default credential provider is passed for
        // access.
        return StandardLayout.detect(SvnLocationAtRevision.ofAt(at, -1), CredentialProvider.DEFAULT);
    }

    @Test
    public void detectsTrunkBranchesAndTagsAtOrAboveTheLocation() throws Exception {
        SvnCommits svn = new SvnCommits(tmp.newFolder());
        svn.mkdir("proj");
        // Trunk is capitalised on purpose: the detected trunk pattern keeps the spelling found in
        // the repository.
        svn.mkdir("proj/Trunk");
        svn.mkdir("proj/branches");
        svn.mkdir("proj/branches/b1");
        svn.mkdir("plain");
        svn.mkdir("plain/branches");
        SvnLocation proj = SvnLocation.fromUrl(svn.url.appendPath("proj", false));

        StandardLayout atProj = detect(svn, "proj");
        assertTrue(atProj.hasSecondaryLayout());
        assertEquals(proj, atProj.getSecondaryUrl().getLocationUrl());
        assertEquals("Trunk:refs/remotes/svn/Trunk", atProj.getSecondarySpec().getTrunk().toString());
        // A tags pattern is reported even though proj has no tags directory.
        assertEquals("tags/*:refs/remote-tags/svn/tags/*", atProj.getSecondarySpec().getTags().toString());

        // Detection from inside the trunk directory walks up to proj.
        assertEquals(proj, detect(svn, "proj/Trunk").getSecondaryUrl().getLocationUrl());
        StandardLayout atBranch = detect(svn, "proj/branches/b1");
        assertEquals(proj, atBranch.getSecondaryUrl().getLocationUrl());
        // The main URL stays the location detection started from, while the secondary URL is the
        // project above it.
        assertEquals(SvnLocation.fromUrl(svn.url.appendPath("proj/branches/b1", false)), atBranch.getMainUrl().getLocationUrl());

        // plain has a branches directory but no trunk, and no secondary layout is reported for it.
        StandardLayout plain = detect(svn, "plain/branches");
        assertFalse(plain.hasSecondaryLayout());
        assertNull(plain.getSecondaryUrl());
    }

    @Test
    public void authAndUnrecoverableErrorsAreFoundInTheCauseChain() {
        SVNException auth = new SVNAuthenticationException(SVNErrorMessage.create(SVNErrorCode.RA_NOT_AUTHORIZED));
        SVNException notFound = new SVNException(SVNErrorMessage.create(SVNErrorCode.FS_NOT_FOUND));
        // The SVNKit exception is wrapped, so the check has to reach it through the cause chain.
        assertTrue(StandardLayout.isAuthError(RepositoryException.wrap(auth)));
        assertFalse(StandardLayout.isAuthError(RepositoryException.wrap(notFound)));
        // An authentication failure counts as unrecoverable, while a not-found error does not.
        assertTrue(StandardLayout.isUnrecoverable(RepositoryException.wrap(auth)));
        assertFalse(StandardLayout.isUnrecoverable(RepositoryException.wrap(notFound)));
        // A RepositoryException with no SVNKit cause is not treated as unrecoverable.
        assertFalse(StandardLayout.isUnrecoverable(new RepositoryException("no svn cause")));
    }
}
