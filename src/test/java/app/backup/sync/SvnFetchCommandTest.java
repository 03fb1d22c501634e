/*
 * Checks what an SVN fetch does to refs under its flags, against a mirror whose svn side lost a
 * branch after the last fetch. With follow-tags, track-branches and prune all set, the remote tag
 * gets a refs/tags copy, the remote branch gets a local branch tracking the default remote, and
 * the vanished branch ref is removed. With no flags set, no such ref is created and the stale ref
 * stays.
 */
package app.backup.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.svn.branch.GitSvnBridge;
import app.svn.branch.GitSvnBridge2;

public class SvnFetchCommandTest {
    /**
     * Remote refs made by the first fetch: two branches and one tag, all copied from trunk at
     * revision 4.
     */
    private static final RefName B1 = RefName.of("refs/remotes/b1");
    private static final RefName B2 = RefName.of("refs/remotes/b2");
    private static final RefName T1 = RefName.of("refs/remotes/tags/t1");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns an open mirror that the caller must close.
     */
    private GitSvnBridge2 fetchedThenB2Deleted() throws Exception {
        SvnCommits svn = DetachedFetchTaskTest.standard(tmp.newFolder("svn"));
        svn.copy("branches/b1", "trunk", 4);
        svn.copy("branches/b2", "trunk", 4);
        svn.copy("tags/t1", "trunk", 4);
        GitSvnBridge2 bridge = DetachedFetchTaskTest.mirror(tmp.newFolder("git"), svn.url);
        // The fetch runs before the delete, so the mirror still holds refs/remotes/b2 while svn no
        // longer has branches/b2.
        DetachedFetchTaskTest.fetch(bridge, new GitSvnBridge((String) null), -1);
        svn.delete("branches/b2");
        return bridge;
    }

    @Test
    public void followsTagsTracksBranchesAndPrunesWhenAsked() throws Exception {
        GitSvnBridge2 bridge = fetchedThenB2Deleted();
        SvnFetchCommand command = new SvnFetchCommand(bridge);
        command.setFollowTags(true);
        command.setTrackBranches(true);
        command.setPrune(true);
        command.run(ProgressMonitor.DEFAULT);

        assertEquals(bridge.findObject(T1), bridge.findObject(RefName.of("refs/tags/t1")));
        RefName local = RefName.of("refs/heads/b1");
        assertEquals(bridge.findObject(B1), bridge.findObject(local));
        assertEquals(RemoteName.DEFAULT, bridge.getTrackedRemote(local));
        // Only prune can drop b2, because its svn path is gone.
        assertNull(bridge.findObject(B2));
        // A tag is copied to refs/tags, never to a local branch.
        assertNull(bridge.findObject(RefName.of("refs/heads/t1")));
        bridge.close();
    }

    @Test
    public void changesNoRefWithoutTheFlags() throws Exception {
        GitSvnBridge2 bridge = fetchedThenB2Deleted();
        new SvnFetchCommand(bridge).run(ProgressMonitor.DEFAULT);

        assertNull(bridge.findObject(RefName.of("refs/tags/t1")));
        assertNull(bridge.findObject(RefName.of("refs/heads/b1")));
        // Without prune, the ref of the deleted branch survives the fetch.
        assertNotNull(bridge.findObject(B2));
        bridge.close();
    }
}
