/*
 * Checks that RepositoryUuidUpdater can point a git-svn mirror at a Subversion repository moved to
 * another path, and that later fetches continue its history. The test fetches the original
 * repository, moves it on disk and commits a new revision through the new URL. It then sets the
 * updater's location and runs it, fetches again and checks that the new commit sits on top of the
 * old one. The old revision keeps its metadata and its revision-map entry.
 */
package app.backup.sync;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNURL;

import app.svn.branch.GitSvnBridge;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.SvnId;

public class RepositoryUuidUpdaterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void relocatesToACopyOfTheRepositoryAndFetchesFromIt() throws Exception {
        SyncHandler handler = new GitSvnBridge((String) null);
        File svnDir = tmp.newFolder("svn");
        DetachedFetchTaskTest.standard(svnDir);
        GitSvnBridge2 bridge = DetachedFetchTaskTest.mirror(tmp.newFolder("git"), SVNURL.fromFile(svnDir));
        // A revision of -1 fetches up to the repository head, which the later assertion shows to
        // be r4.
        DetachedFetchTaskTest.fetch(bridge, handler, -1);
        GitObjectId r4 = bridge.findObject(RefName.of("refs/remotes/trunk"));

        // the same repository at another path, where the next revision is made
        File moved = new File(tmp.getRoot(), "moved");
        Files.move(svnDir.toPath(), moved.toPath());
        SVNURL url = SVNURL.fromFile(moved);
        // The commit goes through the new URL only, so the relocated remote is the one that must
        // see r5.
        new SvnCommits(url).file("trunk/b.txt", "two\n");

        RepositoryUuidUpdater updater = new RepositoryUuidUpdater(bridge, RemoteName.DEFAULT);
        updater.setLocation(SvnLocation.fromUrl(url));
        updater.run(ProgressMonitor.DEFAULT);
        assertEquals(SvnLocation.fromUrl(url), updater.getLocation());

        DetachedFetchTaskTest.fetch(bridge, handler, -1);
        GitObjectId r5 = bridge.findObject(RefName.of("refs/remotes/trunk"));
        assertEquals(5, bridge.getMetadataStore().loadMetadata(r5).getRevision());
        // The r5 commit's first parent is the r4 commit fetched before the move, so history is
        // continued and not rebuilt.
        assertEquals(r4, GitObjectId.of(bridge.parseCommit(r5).getParent(0)));
        SvnId before = bridge.getMetadataStore().loadMetadata(r4);
        assertEquals(4, before.getRevision());
        // The revision map of the relocated remote still resolves r4 to the same git commit.
        assertEquals(r4, bridge.newSvnRemote(bridge.getRemoteConfig().getRemote(RemoteName.DEFAULT))
                .getRevisionMap(RefName.of("refs/remotes/trunk")).getCommitAt(4));
        bridge.close();
    }
}
