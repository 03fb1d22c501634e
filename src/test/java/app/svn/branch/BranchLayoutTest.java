/*
 * Checks how branch layouts map SVN paths to git refs and back. A mirror is initialized with the
 * compliant layout on a project folder, and path lookups go through the bridge to the remote entry
 * that owns them. The built-in static layouts are then queried directly in both directions.
 * Further checks cover pattern precedence and the detection of two patterns that map the same
 * paths.
 */
package app.svn.branch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import app.backup.sync.AutoCrlfSetting;
import app.backup.sync.BranchPattern;
import app.backup.sync.SvnLocation;
import app.backup.sync.OptionsSource;
import app.backup.sync.RemoteName;
import app.backup.sync.RefName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

public class BranchLayoutTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mapsSvnPathsToRefsAndBack() throws Exception {
        // Registers the local file-repository protocol, which SVNKit needs before it can create or
        // open the file URL below.
        FSRepositoryFactory.setup();
        SVNURL url = SVNRepositoryFactory.createLocalRepository(tmp.newFolder("svn"), true, false);
        // The remote is rooted one level below the repository root, so paths must be resolved
        // relative to the project folder.
        SvnLocation project = SvnLocation.fromUrl(url).resolve("project", false);
        GitSvnBridge2 bridge = GitSvnBridge2.openRepository(tmp.newFolder("mirror"), null, OptionsSource.DEFAULT);
        try {
            bridge.initialize(SvnRemoteConfig.create(project, RemoteName.DEFAULT, BranchLayout.COMPLIANT, false),
                    false, true, null, AutoCrlfSetting.DEFAULT);
            RemoteEntry entry = bridge.findEntryForPath(project.resolve("branches/fix", false));
            assertEquals(RemoteName.DEFAULT, entry.getRemote().getRemoteName());
            // The pattern prints as its svn path and its ref, here under the remote name svn.
            assertEquals("branches/fix:refs/remotes/svn/fix", entry.getPattern().toString());
            // A path that no pattern of the remote covers, or one outside the remote's root,
            // yields null rather than an entry.
            assertNull(bridge.findEntryForPath(project.resolve("other", false)));
            assertNull(bridge.findEntryForPath(SvnLocation.fromUrl(url).resolve("trunk", false)));
        } finally {
            bridge.close();
        }

        assertEquals("refs/remotes/trunk", BranchLayout.STANDARD.findPatternForPath("trunk").getRefName().getName());
        assertEquals("refs/tags/v1", BranchLayout.STANDARD_TAGS.findPatternForPath("tags/v1").getRefName().getName());
        assertEquals("refs/remotes/git-svn", BranchLayout.INITIAL.findPatternForPath("").getRefName().getName());
        // The reverse lookup starts from a ref and returns the svn path of the matching pattern.
        assertEquals("tags/v1", BranchLayout.COMPLIANT.findPatternForRef(RefName.of("refs/remote-tags/svn/v1")).getPath());
        assertEquals("branches/x", BranchLayout.REMOTE_TAGS_LAYOUT
                .findPatternForRef(RefName.of("refs/remotes/svn/branches/x")).getPath());
        // A local branch ref matches no remote pattern, so the lookup gives null.
        assertNull(BranchLayout.STANDARD.findPatternForRef(RefName.of("refs/heads/master")));
    }

    @Test
    public void earlierPatternOverridesLaterOne() {
        // branches/trunk would be fetched to refs/remotes/trunk, which the trunk pattern owns.
        assertNull(BranchLayout.STANDARD.findPatternForPath("branches/trunk"));
        // trunk2 maps to refs/remotes/trunk2, which no earlier pattern claims.
        assertNotNull(BranchLayout.STANDARD.findPatternForPath("branches/trunk2"));
    }

    @Test
    public void ambiguousPatternsAreFoundWithoutTrunk() {
        BranchPattern first = new BranchPattern("branches/*:refs/remotes/*");
        BranchPattern second = new BranchPattern("branches/*:refs/remotes/other/*");
        // The layout has no trunk, and both patterns take every path under branches, so they
        // clash.
        BranchLayout layout = new BranchLayout(null, first, null, java.util.Collections.singletonList(second));
        // The earlier of the two clashing patterns comes first in the returned pair.
        assertEquals(first, layout.findAmbiguousPair()[0]);
        assertNull(BranchLayout.STANDARD.findAmbiguousPair());
    }
}
