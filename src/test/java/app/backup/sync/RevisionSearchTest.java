/*
 * Checks RevisionSearch against a small local Subversion repository with a trunk/branches/tags
 * layout under proj. One test looks for the last revision in a range that changes the layout, and
 * for copies that leave it. The other finds the revision a URL's history starts at after the URL
 * is deleted and made again. It also edits a stored revision file so the two logs disagree.
 */
package app.backup.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.wc.SVNClientManager;

import app.svn.branch.BranchLayout;
import app.svn.branch.SvnRemote;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.SvnSessionCache;
import app.svn.branch.SvnRemoteConfig;

public class RevisionSearchTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Tags are mapped to refs/remote-tags and not refs/remotes, so tag and branch refs do not
     * share a namespace.
     */
    private final BranchLayout layout = new BranchLayout(new BranchPattern("trunk:refs/remotes/svn/trunk"),
            new BranchPattern("branches/*:refs/remotes/svn/*"), new BranchPattern("tags/*:refs/remote-tags/svn/*"));
    private SvnCommits svn;
    private SvnLocation proj;

    @Before
    public void repository() throws Exception {
        // Each helper call makes one revision: r1 proj, r2 trunk, r3 branches, r4 a.txt, r5 the b1
        // branch copied from trunk@4, r6 docs, r7 docs/t copied from trunk@4, and r8 other.
        svn = new SvnCommits(tmp.newFolder());
        svn.mkdir("proj");
        svn.mkdir("proj/trunk");
        svn.mkdir("proj/branches");
        svn.file("proj/trunk/a.txt", "a");
        svn.copy("proj/branches/b1", "proj/trunk", 4);
        svn.mkdir("proj/docs");
        svn.copy("proj/docs/t", "proj/trunk", 4);
        svn.mkdir("other");
        proj = SvnLocation.fromUrl(svn.url.appendPath("proj", false));
    }

    @Test
    public void findsTheLastLayoutChangeAndReportsCopiesOutOfIt() {
        SvnSessionCache cache = SvnSessionCache.forProvider(CredentialProvider.DEFAULT);
        List<String> renames = new ArrayList<>();
        RenameListener listener = (path, rev, from, fromRev) -> renames.add(path + "@" + rev + "<" + from + "@" + fromRev);

        // Over r1 to r8 the last revision that changes the layout is r5, where branches/b1
        // appears. The r7 copy into docs, outside every pattern, is passed to the listener as a
        // copy out of trunk.
        assertEquals(5, RevisionSearch.findChangeRevision(cache, proj, -1, 1, 8, null, 0, -1, layout, listener));
        assertEquals("[docs/t@7<trunk@4]", renames.toString());
        // The range r4 to r8 takes in r5, while r6 to r8 holds no change to trunk, branches or
        // tags.
        assertTrue(RevisionSearch.containsChange(cache, proj, -1, 4, 8, null, 0, -1, layout));
        assertFalse(RevisionSearch.containsChange(cache, proj, -1, 6, 8, null, 0, -1, layout));
    }

    @Test
    public void revisionInRepositoryOfAUrlDeletedAndMadeAgain() throws Exception {
        // Deleting proj/branches makes r9, so the mkdir below is r10 and the b.txt file is r11.
        svn.delete("proj/branches");
        SvnLocation b1 = SvnLocation.fromUrl(svn.url.appendPath("proj/branches/b1", false));
        // One revision makes proj/branches and proj/branches/b1 again; its log lists the parent first.
        SVNClientManager.newInstance().getCommitClient().doMkDir(new SVNURL[] { b1.toSvnUrl() }, "again", null, true);
        svn.file("proj/branches/b1/b.txt", "b");
        GitFixture g = new GitFixture(tmp.newFolder());
        GitSvnBridge2 bridge = g.open();
        SvnRemote remote = bridge.newSvnRemote(SvnRemoteConfig.create(b1, RemoteName.DEFAULT, layout, false));

        // The URL's own log (r10, r11) and the root's log of its path from r10 on agree.
        assertEquals(-1, RevisionSearch.findRevisionInRepository(remote, -1));
        assertEquals(b1.toSvnUrl(), remote.getRepository().getLocation());

        // A changed-path list that no longer names the made-again URL gives the revision its history begins at.
        Path rev10 = Paths.get(svn.url.getPath(), "db", "revs", "0", "10");
        // The repository stores revision files read-only.
        rev10.toFile().setWritable(true);
        // ISO-8859-1 maps every byte to one char and back, so the file is rewritten byte for byte
        // apart from the replaced name.
        String text = new String(Files.readAllBytes(rev10), StandardCharsets.ISO_8859_1);
        String change = "add-dir false false /proj/branches/b";
        assertTrue(text.contains(change + "1\n"));
        // Changing b1 to b9 keeps the file's length, and afterwards the changed-path list of r10
        // no longer names the b1 URL.
        Files.write(rev10, text.replace(change + "1\n", change + "9\n").getBytes(StandardCharsets.ISO_8859_1));
        assertEquals(10, RevisionSearch.findRevisionInRepository(remote, -1));
    }
}
