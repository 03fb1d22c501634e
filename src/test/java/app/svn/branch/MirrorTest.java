/*
 * Exercises the git-svn mirror on a fresh local SVN repository. It covers initialization in bare
 * and non-bare form and in svn and non-svn mode, reading state back after flush or reopen, commit
 * metadata with rev-map records, branch tracking, ref locks over loose and packed refs, the admin
 * area, reflog appends, merge info, and release of pack files on close. Each test builds its
 * mirror through mirror(), which keeps it in the bridge field so tearDown closes whatever a test
 * leaves open. fetched() simulates fetched trunk revisions without contacting SVN.
 */
package app.svn.branch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.backup.sync.AutoCrlfSetting;
import app.backup.sync.SvnLocation;
import app.backup.sync.GitObjectId;
import app.backup.sync.OptionsSource;
import app.backup.sync.RemoteName;
import app.backup.sync.RangeMode;
import app.backup.sync.RefName;
import app.backup.sync.RevisionMarker;
import app.backup.sync.RevisionRange;
import app.process.errors.RepositoryException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.StoredConfig;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

public class MirrorTest {
    private static final RefName MASTER = RefName.of("refs/heads/master");
    /**
     * The repository UUID written into each commit's metadata line and into the rev-map file name.
     */
    private static final String UUID = "0a1b2c3d-uuid";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SVNURL url;
    private File dir;
    private GitSvnBridge2 bridge;

    @Before
    public void setUp() throws Exception {
        FSRepositoryFactory.setup();
        url = SVNRepositoryFactory.createLocalRepository(tmp.newFolder("svn"), true, false);
        // The mirror folder is not created here; opening and initializing the mirror create it.
        dir = new File(tmp.getRoot(), "mirror");
    }

    @After
    public void tearDown() {
        // Tests that close the bridge themselves either reopen it into this field or set it to
        // null, so it is closed exactly once.
        if (bridge != null) {
            bridge.close();
        }
    }

    private SvnRemoteConfig remote() {
        return SvnRemoteConfig.create(SvnLocation.fromUrl(url), RemoteName.DEFAULT, BranchLayout.STANDARD, false);
    }

    private GitSvnBridge2 mirror(boolean bare, boolean svnMode) {
        bridge = GitSvnBridge2.openRepository(dir, null, OptionsSource.DEFAULT);
        bridge.initialize(remote(), bare, svnMode, null, AutoCrlfSetting.DEFAULT);
        return bridge;
    }

    /** A commit of trunk@rev written with its metadata and rev-map record. */
    private GitObjectId fetched(long rev) throws Exception {
        ObjectInserter inserter = bridge.getRepository().newObjectInserter();
        CommitBuilder commit = new CommitBuilder();
        // A commit needs a tree; an empty one is written and flushed so that it can be read before
        // the commit refers to it.
        commit.setTreeId(inserter.insert(Constants.OBJ_TREE, new byte[0]));
        inserter.flush();
        inserter.release();
        PersonIdent who = new PersonIdent("a", "a@b");
        commit.setAuthor(who);
        commit.setCommitter(who);
        SvnId id = new SvnId(SvnLocation.fromUrl(url.appendPath("trunk", false)), rev, UUID);
        // The commit message gets the metadata line for the trunk path and revision appended.
        GitObjectId c = bridge.getMetadataStore().createCommit(commit, "change " + rev, id);
        // The rev-map record for refs/remotes/trunk ties the revision to the commit; metadata
        // loading depends on it.
        bridge.getMetadataStore().addMapping(UUID, "refs/remotes/trunk", rev, c);
        return c;
    }

    private void setRef(RefName ref, GitObjectId id) throws Exception {
        RefUpdate update = bridge.getRepository().updateRef(ref.getName());
        update.setNewObjectId(id.getObjectId());
        // forceUpdate moves the ref even when the move is not a fast-forward.
        update.forceUpdate();
    }

    @Test
    public void createsMirrorAndReadsRemoteBack() throws Exception {
        mirror(false, true);
        StoredConfig config = bridge.getRepository().getConfig();
        assertTrue(new File(dir, ".git/HEAD").isFile());
        assertEquals("lf", config.getString("core", null, "eol"));
        assertEquals("UTF-8", config.getString("svn", null, "pathnameencoding"));
        assertEquals("20m", config.getString("pack", null, "packsizelimit"));
        assertEquals(url.toString(), config.getString("svn-remote", "svn", "url"));
        assertEquals("branches/*:refs/remotes/*", config.getString("svn-remote", "svn", "branches"));
        // Initializing again with a remote name that already exists is rejected.
        try {
            bridge.initialize(remote(), false, true, null, AutoCrlfSetting.DEFAULT);
            fail();
        } catch (RepositoryException e) {
            assertEquals("Failed to add svn-remote \"svn\" : remote with such name already exists", e.getMessage());
        }
        bridge.close();

        bridge = GitSvnBridge2.openRepository(dir, null, OptionsSource.DEFAULT);
        // Opening again, without initialize, reads svn mode and the remote's layout back from
        // config.
        assertTrue(bridge.isCompatibilityMode());
        SvnRemoteConfig back = bridge.getRemoteConfig().getRemote(RemoteName.DEFAULT);
        assertEquals(SvnLocation.fromUrl(url), back.getRootUrl());
        assertEquals(BranchLayout.STANDARD, back.getBranchConfig());
    }

    @Test
    public void newBareMirrorKeepsSvnModeAndPlaceholder() throws Exception {
        // The placeholder is static, so the old value is put back in finally for the tests that
        // follow.
        GitSvnBridge2.setPlaceholder("<none>");
        try {
            mirror(true, true);
        } finally {
            GitSvnBridge2.setPlaceholder("?");
        }
        // A bare mirror has HEAD directly in its folder rather than under .git.
        assertTrue(new File(dir, "HEAD").isFile());
        bridge.close();
        bridge = GitSvnBridge2.openRepository(dir, null, OptionsSource.DEFAULT);
        assertTrue(bridge.isBare());
        // In svn mode the remote lives in git config, and the svn state has no remote section but
        // holds the placeholder.
        assertEquals(Collections.singleton("svn"), bridge.getGitConfig().getSubsectionNames("svn-remote"));
        assertTrue(bridge.getSvnState().getSubsectionNames("svn-git-remote").isEmpty());
        assertEquals("<none>", bridge.getSvnState().getString("svn", null, "placeholder"));
    }

    @Test
    public void remoteOutsideSvnModeGoesToStateAndModesDoNotMix() throws Exception {
        mirror(false, false);
        // Outside svn mode the remote goes into the svn state under svn-git-remote and stays out
        // of git config.
        assertEquals(Collections.singleton("svn"), bridge.getSvnState().getSubsectionNames("svn-git-remote"));
        assertTrue(bridge.getGitConfig().getSubsectionNames("svn-remote").isEmpty());
        SvnRemoteConfig other = SvnRemoteConfig.create(SvnLocation.fromUrl(url), new RemoteName("other"), BranchLayout.INITIAL, false);
        try {
            // Adding an svn-mode remote to a mirror set up the other way fails.
            bridge.initialize(other, false, true, null, AutoCrlfSetting.DEFAULT);
            fail();
        } catch (RepositoryException e) {
            assertTrue(e.getMessage().endsWith("already is in incompatibility mode"));
        }
    }

    @Test
    public void stateQueriesReloadAfterFlush() throws Exception {
        mirror(false, true);
        // Each query follows a flush, so each one must reload state; a new mirror has no root URL
        // and a revision of -1.
        bridge.flush();
        assertNull(bridge.getSvnRootUrl());
        bridge.flush();
        assertEquals(-1, bridge.getSvnRevision());
        bridge.flush();
        assertNotNull(bridge.getGitConfig());
    }

    @Test
    public void metadataIsWrittenAndFoundAgain() throws Exception {
        mirror(false, true);
        GitObjectId c = fetched(5);
        // The message ends with git-svn-id, the URL with @revision, a space and the UUID.
        assertTrue(bridge.parseCommit(c).getFullMessage().endsWith("git-svn-id: " + url + "/trunk@5 " + UUID + "\n"));
        SvnId back = bridge.getMetadataStore().loadMetadata(c);
        assertEquals(5, back.getRevision());
        assertEquals(UUID, back.getRepositoryUuid());
        // The range asks for revisions 1 through 9, both included.
        List found = bridge.getMetadataStore().listMappings(UUID, "refs/remotes/trunk",
                new RevisionRange(1, RangeMode.INCLUDING, 9, RangeMode.INCLUDING, 10));
        assertEquals(1, found.size());
        assertEquals(c, ((RevisionMarker) found.get(0)).getObjectId());
        // Without its rev-map record a message alone is not metadata.
        bridge.getMetadataStore().deleteMapping(UUID, "refs/remotes/trunk");
        assertNull(bridge.getMetadataStore().loadMetadata(c));

        // The in-memory store takes the same calls; it lists only the record written through it.
        bridge.setMetadataStore(new InMemoryMetadataStorage(bridge));
        GitObjectId m = fetched(7);
        assertEquals(7, bridge.getMetadataStore().loadMetadata(m).getRevision());
        assertEquals(1, bridge.getMetadataStore().listMappings(UUID, "refs/remotes/trunk",
                new RevisionRange(1, RangeMode.INCLUDING, 9, RangeMode.INCLUDING, 10)).size());
    }

    @Test
    public void revisionBelowTheLastIsInsertedInOrder() throws Exception {
        mirror(false, true);
        // Revisions 3, 7 and 5 are recorded in that order, yet the list comes back ordered 3, 5,
        // 7.
        fetched(3);
        GitObjectId c7 = fetched(7), c5 = fetched(5);
        List found = bridge.getMetadataStore().listMappings(UUID, "refs/remotes/trunk",
                new RevisionRange(1, RangeMode.INCLUDING, 9, RangeMode.INCLUDING, 10));
        assertEquals(3, found.size());
        assertEquals(c5, ((RevisionMarker) found.get(1)).getObjectId());
        assertEquals(c7, ((RevisionMarker) found.get(2)).getObjectId());
    }

    @Test
    public void urlWithUserInfoKeepsItsRevision() throws Exception {
        // The @ in the user info stays part of the URL; the revision comes from the @ after the
        // path.
        SvnId id = new SvnIdParser().parseMetadata(
                "msg\n\ngit-svn-id: svn+ssh://user@host/repo/trunk@42 " + UUID + "\n");
        assertEquals(42, id.getRevision());
        assertEquals("svn+ssh://user@host/repo/trunk", id.getUrl().toString());
    }

    @Test
    public void tracksLocalBranches() throws Exception {
        mirror(false, true);
        GitObjectId c = fetched(3);
        setRef(MASTER, c);
        // Links master to the trunk pattern of the default remote.
        bridge.trackPattern(MASTER, RemoteName.DEFAULT, BranchLayout.STANDARD.findPatternForPath("trunk"));
        assertEquals(RemoteName.DEFAULT, bridge.getTrackedRemote(MASTER));
        assertEquals(RefName.of("refs/remotes/trunk"), bridge.getTrackedRef(MASTER));
        bridge.dropTracking(MASTER);
        assertNull(bridge.getTrackedRemote(MASTER));
        assertFalse(bridge.hasTracking(MASTER));
        // Derived again from the last fetched commit on the branch, and kept on disk.
        bridge.trackFromHistory(MASTER);
        bridge.flush();
        // Flushing and reopening show that the derived tracking was written to disk.
        bridge.reopen();
        assertEquals(RefName.of("refs/remotes/trunk"), bridge.getTrackedRef(MASTER));
        assertEquals(RemoteName.DEFAULT, bridge.getTrackedRemote(MASTER));
    }

    @Test
    public void locksUpdatesAndDeletesRefs() throws Exception {
        mirror(false, true);
        GitObjectId c = fetched(1);
        RefName a = RefName.of("refs/heads/a");
        RefName tag = RefName.of("refs/tags/v1");
        Set<RefName> refs = new HashSet<RefName>(Arrays.asList(a, tag));
        // Both refs are locked at once, so locking a again while it is held returns false.
        assertTrue(RefLocks.lockAll(bridge, refs));
        assertFalse(RefLocks.lockAll(bridge, Collections.singleton(a)));
        RefLocks.updateRef(bridge, a, c);
        // The update made under the lock is readable once the locks are released.
        RefLocks.unlockAll(bridge, refs);
        assertEquals(c, bridge.findObject(a));
        RefLocks.deleteRef(bridge, a);
        assertFalse(new File(dir, ".git/refs/heads/a").exists());

        GitObjectId other = fetched(2);
        File packed = new File(dir, ".git/packed-refs");
        // packed-refs holds tag v1 with its peeled line, followed by branch b.
        Files.write(packed.toPath(), ("# pack-refs with: peeled\n" + other + " refs/tags/v1\n^" + c
                + "\n" + c + " refs/heads/b\n").getBytes(StandardCharsets.UTF_8));
        RefLocks.deleteRef(bridge, tag);
        // Deleting the tag removes both its line and the peeled line under it, and keeps the
        // header and branch b.
        assertEquals("# pack-refs with: peeled\n" + c + " refs/heads/b\n",
                new String(Files.readAllBytes(packed.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void lockFailureReleasesWhatItHeld() throws Exception {
        mirror(false, true);
        try {
            // A ref name containing .. makes locking throw.
            RefLocks.lockAll(bridge, Collections.singleton(RefName.of("refs/heads/../x")));
            fail();
        } catch (RepositoryException e) {
            // Getting the packed-refs lock afterwards shows that the failed call released what it
            // held.
            assertTrue(RefLocks.lockPackedRefs(bridge));
        }
    }

    @Test
    public void maintainsAdminAreaAndMergeInfo() throws Exception {
        mirror(false, true);
        GitObjectId c = fetched(5);
        File svnRoot = bridge.getLayout().getAdminDir();
        File empty = new File(svnRoot, "refs/remotes/gone/deeper");
        assertTrue(empty.mkdirs());
        // Files are listed relative to the admin folder; fetched(5) wrote only the rev-map, and
        // the empty folders add nothing.
        assertEquals(Collections.singletonList("refs/remotes/trunk/.rev_map." + UUID), bridge.listFiles());
        // Pruning removes empty folders bottom up, and keeps trunk because it holds the rev-map.
        bridge.pruneEmptyDirs();
        assertFalse(new File(svnRoot, "refs/remotes/gone").exists());
        assertTrue(new File(svnRoot, "refs/remotes/trunk").isDirectory());

        // A fixed time and zone keep the reflog lines predictable.
        PersonIdent who = new PersonIdent("a", "a@b", 0, 0);
        // The first entry starts from the zero id, as for a newly created ref.
        bridge.appendToFile(RefName.HEAD_REF, new ReflogEntry(GitObjectId.of(org.eclipse.jgit.lib.ObjectId.zeroId()), c, who, "one"));
        bridge.appendToFile(RefName.HEAD_REF, new ReflogEntry(c, c, who, "two"));
        List<String> lines = Files.readAllLines(new File(dir, ".git/logs/HEAD").toPath());
        // Each append adds one line, and the message follows the tab.
        assertEquals(2, lines.size());
        assertTrue(lines.get(1).endsWith("\ttwo"));

        // Merge info for the commit is its svn path with the revision, taken from its metadata.
        assertEquals("/trunk:5", bridge.collectMergeInfo(Collections.singleton(c)).getMergeInfo().toString());
    }

    @Test
    public void closeAfterFlushReleasesThePack() throws Exception {
        mirror(false, true);
        GitObjectId c = fetched(1);
        setRef(MASTER, c);
        // gc moves the objects into a pack file.
        GitSvnBridgeTest.git(dir, "gc", "-q");
        bridge.flush();
        // Parsing the commit after the flush reads it from the pack, which opens the pack file.
        bridge.parseCommit(c);
        bridge.close();
        // Already closed, so tearDown must not close it a second time.
        bridge = null;
        assertEquals(0, Md5UtilTest.openFiles(new File(dir, ".git/objects/pack").getCanonicalPath()));
    }
}
