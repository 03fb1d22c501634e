package app.backup.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.svn.branch.BranchLayout;
import app.svn.branch.DirCacheState;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.ObjectCache;
import app.svn.branch.SvnRemoteConfig;

public class RevisionSearchTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final BranchLayout layout = new BranchLayout(new BranchPattern("trunk:refs/remotes/svn/trunk"),
            new BranchPattern("branches/*:refs/remotes/svn/*"), new BranchPattern("tags/*:refs/remote-tags/svn/*"));
    private SvnCommits svn;
    private Commit proj;

    @Before
    public void repository() throws Exception {
        svn = new SvnCommits(tmp.newFolder());
        svn.mkdir("proj");
        svn.mkdir("proj/trunk");
        svn.mkdir("proj/branches");
        svn.file("proj/trunk/a.txt", "a");
        svn.copy("proj/branches/b1", "proj/trunk", 4);
        svn.mkdir("proj/docs");
        svn.copy("proj/docs/t", "proj/trunk", 4);
        svn.mkdir("other");
        proj = Commit.fromUrl(svn.url.appendPath("proj", false));
    }

    @Test
    public void findsTheLastLayoutChangeAndReportsCopiesOutOfIt() {
        ObjectCache cache = ObjectCache.forProvider(CredentialProvider.DEFAULT);
        List<String> renames = new ArrayList<>();
        RenameListener listener = (path, rev, from, fromRev) -> renames.add(path + "@" + rev + "<" + from + "@" + fromRev);

        assertEquals(5, RevisionSearch.findChangeRevision(cache, proj, -1, 1, 8, null, 0, -1, layout, listener));
        assertEquals("[docs/t@7<trunk@4]", renames.toString());
        assertTrue(RevisionSearch.containsChange(cache, proj, -1, 4, 8, null, 0, -1, layout));
        assertFalse(RevisionSearch.containsChange(cache, proj, -1, 6, 8, null, 0, -1, layout));
    }

    @Test
    public void revisionInRepositoryOfAUrlDeletedAndMadeAgain() throws Exception {
        svn.delete("proj/branches/b1");
        svn.mkdir("proj/branches/b1");
        svn.file("proj/branches/b1/b.txt", "b");
        GitFixture g = new GitFixture(tmp.newFolder());
        GitSvnBridge2 bridge = g.open();
        Commit b1 = Commit.fromUrl(svn.url.appendPath("proj/branches/b1", false));
        DirCacheState remote = bridge.newSvnRemote(SvnRemoteConfig.create(b1, PathFilter2.DEFAULT, layout, false));

        // The recreated URL's own log and the root's log of its path agree.
        assertEquals(-1, RevisionSearch.findRevisionInRepository(remote, -1));
        assertEquals(-1, RevisionSearch.findRevisionInRepository(remote, 7));
        assertEquals(b1.toSvnUrl(), remote.getRepository().getLocation());
    }
}
