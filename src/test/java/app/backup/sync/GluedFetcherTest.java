/*
 * Runs GluedFetcher against small svn repositories built revision by revision with SvnCommits
 * editor calls, each mirrored into a fresh GitSvnBridge2. The tests cover per-revision commits and
 * trees across trunk, branches and tags, incremental fetches, and deleted branches. They also
 * check that the glue feature matches a plain fetch, local checkout with svn:ignore and empty
 * directories, tags from unchanged copies, mergeinfo parents, and copies from outside the layout.
 * The static helpers history, tree and read turn results into lists and strings for assertEquals,
 * and DetachedFetchTaskTest reuses history.
 */
package app.backup.sync;

import static app.backup.sync.DetachedFetchTaskTest.mirror;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.process.errors.RepositoryException;
import app.svn.branch.BranchLayout;
import app.svn.branch.GitSvnBridge;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.SvnRemoteConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import mailmap.PersonMapper;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.ISVNEditor;

public class GluedFetcherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One handler shared by every fetcher in this class.
     */
    private final SyncHandler handler = new GitSvnBridge((String) null);

    /** Maps every svn author to one git identity. */
    private static final PersonMapper AUTHORS = new PersonMapper() {
        // Keeps the name of an existing identity unchanged.
        public String resolveName(PersonIdent person) {
            return person.getName();
        }

        public PersonIdent resolve(String name, String email, Date when) {
            // Prefixes a fixed first name to the svn author and builds a UTC identity. The author
            // assertion on trunk's tip therefore shows that the mapper was applied.
            return new PersonIdent("Alice " + name, name + "@example.org", when, TimeZone.getTimeZone("UTC"));
        }
    };

    /** trunk, a branch b1 of trunk@2 and a tag v1 of trunk@4, with edits on both. */
    SvnCommits sixRevisions() throws Exception {
        SvnCommits svn = new SvnCommits(tmp.newFolder("svn"));
        // Each start and end pair commits one revision. The count given to close is the number of
        // directories opened since, for example 2 for trunk and trunk/dir.
        ISVNEditor e = svn.start("layout");
        svn.dir(e, "trunk").file(e, "trunk/a.txt", "one\n").dir(e, "trunk/dir").file(e, "trunk/dir/b.txt", "b\n").close(e, 2);
        svn.dir(e, "branches").close(e, 1).dir(e, "tags").close(e, 1).end(e);                       // r1
        e = svn.start("edit a");
        svn.open(e, "trunk").edit(e, "trunk/a.txt", "one\ntwo\n").close(e, 1).end(e);                 // r2
        e = svn.start("branch b1");
        // r3 copies trunk@2 to b1 and edits dir/b.txt in the same revision.
        svn.open(e, "branches").copy(e, "branches/b1", "trunk", 2).open(e, "branches/b1/dir")
            .edit(e, "branches/b1/dir/b.txt", "b1 b\n").close(e, 3).end(e);                            // r3
        e = svn.start("exec and delete");
        svn.open(e, "trunk").exec(e, "trunk/a.txt").open(e, "trunk/dir").delete(e, "trunk/dir/b.txt")
            .file(e, "trunk/dir/c.txt", "c\n").close(e, 2).end(e);                                   // r4
        e = svn.start("edit on b1");
        svn.open(e, "branches").open(e, "branches/b1").edit(e, "branches/b1/a.txt", "b1\n").close(e, 2).end(e); // r5
        e = svn.start("tag v1");
        svn.open(e, "tags").copy(e, "tags/v1", "trunk", 4).close(e, 2).end(e);                       // r6
        return svn;
    }

    @Test
    public void fetchesEachRevisionOfTrunkBranchesAndTags() throws Exception {
        SvnCommits svn = sixRevisions();
        ISVNEditor e;
        GitSvnBridge2 bridge = mirror(tmp.newFolder("git"), svn.url);
        GluedFetcher fetcher = new GluedFetcher(bridge, RemoteName.DEFAULT, handler);
        fetcher.setAuthorMapper(AUTHORS);
        fetcher.run(ProgressMonitor.DEFAULT);

        List<RevCommit> trunk = history(bridge, "refs/remotes/trunk");
        // trunk has three commits, for r1, r2 and r4, because r3, r5 and r6 touch only branches
        // and tags.
        assertEquals(3, trunk.size());
        assertEquals("Alice alice", trunk.get(0).getAuthorIdent().getName());
        assertTrue(trunk.get(0).getFullMessage(), trunk.get(0).getFullMessage().startsWith("exec and delete\n"));
        // Each message carries a git-svn-id line naming the branch URL and the revision, here
        // trunk@4.
        assertTrue(trunk.get(0).getFullMessage(), trunk.get(0).getFullMessage().contains("git-svn-id: " + svn.url + "/trunk@4 "));
        assertEquals("a.txt=100755:one\ntwo\n dir/c.txt=100644:c\n", tree(bridge, trunk.get(0)));
        assertEquals("a.txt=100644:one\ntwo\n dir/b.txt=100644:b\n", tree(bridge, trunk.get(1)));
        assertEquals("a.txt=100644:one\n dir/b.txt=100644:b\n", tree(bridge, trunk.get(2)));

        List<RevCommit> b1 = history(bridge, "refs/remotes/b1");
        // b1 has four commits, r5 and r3 on top of trunk's r2 and r1. The two oldest are the very
        // commits trunk holds at indexes 1 and 2.
        assertEquals(4, b1.size());
        assertEquals(trunk.subList(1, 3), b1.subList(2, 4));
        assertEquals("a.txt=100644:b1\n dir/b.txt=100644:b1 b\n", tree(bridge, b1.get(0)));
        assertEquals("a.txt=100644:one\ntwo\n dir/b.txt=100644:b1 b\n", tree(bridge, b1.get(1)));
        List<RevCommit> tag = history(bridge, "refs/remotes/tags/v1");
        // The tag becomes a commit on top of trunk's r4 commit, with the same tree.
        assertEquals(trunk.get(0), tag.get(0).getParent(0));
        assertEquals(trunk.get(0).getTree(), tag.get(0).getTree());

        // a second fetch takes only the new revision
        e = svn.start("edit again");
        svn.open(e, "trunk").edit(e, "trunk/a.txt", "three\n").close(e, 1).end(e);                   // r7
        new GluedFetcher(bridge, RemoteName.DEFAULT, handler).run(ProgressMonitor.DEFAULT);
        List<RevCommit> again = history(bridge, "refs/remotes/trunk");
        // The incremental fetch adds only r7 and leaves the older trunk commits and all of b1 as
        // they were.
        assertEquals(4, again.size());
        assertEquals(trunk, again.subList(1, 4));
        assertEquals(b1, history(bridge, "refs/remotes/b1"));
        assertTrue(again.get(0).getFullMessage().contains("/trunk@7 "));

        // a deleted branch keeps its last commit under the branch name at the revision before
        e = svn.start("drop b1");
        svn.open(e, "branches").delete(e, "branches/b1").close(e, 1).end(e);                         // r8
        new GluedFetcher(bridge, RemoteName.DEFAULT, handler).run(ProgressMonitor.DEFAULT);
        // Deleting b1 at r8 drops its tracking ref. Its last commit stays reachable as b1@7, the
        // revision before the deletion.
        assertFalse(bridge.hasTracking(RefName.of("refs/remotes/b1")));
        assertEquals(GitObjectId.of(b1.get(0)), bridge.requireObject(RefName.of("refs/remotes/b1@7")));

        try {
            // An unknown remote name makes the fetcher throw a RepositoryException naming that
            // remote.
            new GluedFetcher(bridge, new RemoteName("nope"), handler).run(ProgressMonitor.DEFAULT);
            fail();
        } catch (RepositoryException expected) {
            assertEquals("No such remote nope", expected.getMessage());
        }
        bridge.close();
    }

    @Test
    public void aGluedFetchWritesTheCommitsOfAPlainOne() throws Exception {
        // r3 and r4 replay in one drive, yet each revision keeps its own commit on its own branch
        SvnCommits svn = sixRevisions();
        GitSvnBridge2 plain = mirror(tmp.newFolder("plain"), svn.url);
        // The plain mirror fetches without the glue feature and gives the reference commits.
        new GluedFetcher(plain, RemoteName.DEFAULT, handler).run(ProgressMonitor.DEFAULT);
        GitSvnBridge2 glued = mirror(tmp.newFolder("glued"), svn.url);
        GluedFetcher fetcher = new GluedFetcher(glued, RemoteName.DEFAULT, handler);
        fetcher.setGlueFeature(true);
        fetcher.run(ProgressMonitor.DEFAULT);
        for (String ref : new String[] {"refs/remotes/trunk", "refs/remotes/b1", "refs/remotes/tags/v1"}) {
            // Comparing commit ids, not just trees, requires both mirrors to have written
            // identical commits.
            assertEquals(ref, plain.requireObject(RefName.of(ref)), glued.requireObject(RefName.of(ref)));
        }
        // a file added in a directory that the revision before added stays out of that revision;
        // a file added in a branch that the revision before copied is not lost
        ISVNEditor e = svn.start("add x");
        svn.open(e, "trunk").dir(e, "trunk/x").file(e, "trunk/x/f", "f\n").close(e, 2).end(e);               // r7
        e = svn.start("add x/new");
        svn.open(e, "trunk").open(e, "trunk/x").file(e, "trunk/x/new", "n\n").close(e, 2).end(e);           // r8
        svn.copy("branches/b2", "trunk", 8);                                                                // r9
        svn.file("branches/b2/n", "n\n");                                                                  // r10
        // Both mirrors fetch r7 to r10 incrementally, and the glued one again uses the glue
        // feature.
        new GluedFetcher(plain, RemoteName.DEFAULT, handler).run(ProgressMonitor.DEFAULT);
        fetcher = new GluedFetcher(glued, RemoteName.DEFAULT, handler);
        fetcher.setGlueFeature(true);
        fetcher.run(ProgressMonitor.DEFAULT);
        assertEquals(plain.requireObject(RefName.of("refs/remotes/trunk")), glued.requireObject(RefName.of("refs/remotes/trunk")));
        assertEquals(plain.requireObject(RefName.of("refs/remotes/b2")), glued.requireObject(RefName.of("refs/remotes/b2")));
        plain.close();
        glued.close();
    }

    @Test
    public void firstFetchChecksOutTheLocalBranchWithIgnoresAndEmptyDirectories() throws Exception {
        SvnCommits svn = new SvnCommits(tmp.newFolder("svn"));
        ISVNEditor e = svn.start("layout");
        // trunk/dir has svn:ignore "*.o" and "build", and trunk/empty has no files.
        svn.dir(e, "trunk").dir(e, "trunk/dir").ignore(e, "*.o\nbuild\n").file(e, "trunk/dir/b.txt", "b\n").close(e, 1);
        svn.dir(e, "trunk/empty").close(e, 2).dir(e, "branches").close(e, 1).dir(e, "tags").close(e, 1).end(e);
        // a branch with an svn:ignore and empty directories of its own
        e = svn.start("branch b0");
        // r2 copies trunk@1 to b0, deletes its empty directory, adds a directory named only and
        // sets its own ignore on dir.
        svn.open(e, "branches").copy(e, "branches/b0", "trunk", 1).delete(e, "branches/b0/empty").dir(e, "branches/b0/only").close(e, 1);
        svn.open(e, "branches/b0/dir").ignore(e, "*.b0\n").close(e, 3).end(e);

        GitSvnBridge2 bridge = mirror(tmp.newFolder("git"), svn.url);
        GluedFetcher fetcher = new GluedFetcher(bridge, RemoteName.DEFAULT, handler);
        RefName local = RefName.of("refs/heads/trunk");
        // The first fetch also checks out refs/heads/trunk and creates empty directories in the
        // work tree.
        fetcher.setLocalBranchToCheckout(local);
        fetcher.setCreateEmptyDirectories(true);
        fetcher.run(ProgressMonitor.DEFAULT);

        File work = bridge.getLayout().getRoot();
        assertEquals("b\n", read(new File(work, "dir/b.txt")));
        assertEquals("/*.o\n/build\n", read(new File(work, "dir/.gitignore")));
        // HEAD is the fetched trunk commit, reached through refs/heads/trunk, which tracks the
        // default remote.
        assertEquals(bridge.requireObject(RefName.of("refs/remotes/trunk")), bridge.requireObject(RefName.HEAD_REF));
        assertEquals("refs/heads/trunk", bridge.getRepository().getFullBranch());
        assertEquals(RemoteName.DEFAULT, bridge.getTrackedRemote(local));
        File empty = new File(work, "empty");
        // git cannot store an empty directory, so this directory can only have come from the svn
        // side.
        assertTrue(empty.isDirectory());

        // over the log, the empty directory of the checked-out branch comes back
        assertTrue(empty.delete());
        new EmptyDirCreator(bridge).run(ProgressMonitor.DEFAULT);
        assertTrue(empty.isDirectory());

        // svn:ignore set on a directory that is opened after another one was added
        e = svn.start("ignore more");
        svn.open(e, "trunk").dir(e, "trunk/a-new").close(e, 1).open(e, "trunk/dir").ignore(e, "*.tmp\n").close(e, 2).end(e);
        fetcher = new GluedFetcher(bridge, RemoteName.DEFAULT, handler);
        fetcher.run(ProgressMonitor.DEFAULT);
        // The new ignore replaces the old patterns instead of adding to them, and the directory
        // added before it in the same revision gets no .gitignore.
        assertEquals("/*.tmp\n", read(new File(work, "dir/.gitignore")));
        assertFalse(new File(work, "a-new/.gitignore").exists());

        // the work tree holds trunk: svn:ignore on another branch leaves it alone
        e = svn.start("branch and ignore there");
        // r4 sets an ignore inside b1 only, so the work tree's .gitignore for trunk stays
        // unchanged.
        svn.open(e, "branches").copy(e, "branches/b1", "trunk", 2).open(e, "branches/b1/dir").ignore(e, "*.b1\n").close(e, 3).end(e);
        new GluedFetcher(bridge, RemoteName.DEFAULT, handler).run(ProgressMonitor.DEFAULT);
        assertEquals("/*.tmp\n", read(new File(work, "dir/.gitignore")));

        // with b0 checked out, the log gives b0's empty directories, none of trunk, its copy source
        assertTrue(empty.delete());
        // Checks out b0 as of r2 onto the local branch. The branch pattern is the one the remote's
        // config finds for the path branches/b0.
        GluedFetcher.checkoutBranch(bridge, RemoteName.DEFAULT, 2, local,
                bridge.getRemoteConfig().getRemote(RemoteName.DEFAULT).getBranchConfig().findPatternForPath("branches/b0"), false, handler);
        new EmptyDirCreator(bridge).run(ProgressMonitor.DEFAULT);
        // b0's own empty directory appears, while trunk's empty directory, which b0 deleted, does
        // not.
        assertTrue(new File(work, "only").isDirectory());
        assertFalse(empty.exists());
        bridge.close();
    }

    @Test
    public void aTagCopiedUnchangedTagsItsSource() throws Exception {
        SvnCommits svn = new SvnCommits(tmp.newFolder("svn"));
        ISVNEditor e = svn.start("layout");
        svn.dir(e, "trunk").file(e, "trunk/a.txt", "a\n").close(e, 1).dir(e, "tags").close(e, 1).end(e);
        e = svn.start("tag v1");
        svn.open(e, "tags").copy(e, "tags/v1", "trunk", 1).close(e, 2).end(e);
        GitSvnBridge2 bridge = GitSvnBridge2.openRepository(tmp.newFolder("git"), CredentialProvider.DEFAULT, OptionsSource.DEFAULT);
        // This mirror uses the standard layout with tags and is set up directly instead of through
        // mirror(), so the detectCopies option can be saved in its svn state before the fetch.
        bridge.initialize(SvnRemoteConfig.create(SvnLocation.fromUrl(svn.url), RemoteName.DEFAULT, BranchLayout.STANDARD_TAGS, false),
                false, false, null, AutoCrlfSetting.DEFAULT);
        bridge.getSvnState().setString("fetch", null, "detectCopies", "true");
        bridge.getSvnState().save();
        new GluedFetcher(bridge, RemoteName.DEFAULT, handler).run(ProgressMonitor.DEFAULT);

        RevTag tag = bridge.parseTag(bridge.findObjectFor(RefName.of("refs/tags/v1"), false));
        // An unchanged copy becomes an annotated tag that points straight at the trunk commit and
        // carries the svn log message.
        assertEquals(bridge.requireObject(RefName.of("refs/remotes/trunk")).getObjectId(), tag.getObject());
        assertEquals("tag v1", tag.getFullMessage());
        bridge.close();
    }

    @Test
    public void aMergeRecordedInMergeinfoBecomesASecondParent() throws Exception {
        // the remote is a project below the repository root, where mergeinfo paths start
        SvnCommits svn = new SvnCommits(tmp.newFolder("svn"));
        ISVNEditor e = svn.start("layout");
        svn.dir(e, "p").dir(e, "p/trunk").file(e, "p/trunk/a.txt", "one\n").close(e, 1).dir(e, "p/branches").close(e, 2).end(e);
        e = svn.start("branch");
        svn.open(e, "p").open(e, "p/branches").copy(e, "p/branches/b1", "p/trunk", 1).close(e, 3).end(e);
        e = svn.start("on b1");
        svn.open(e, "p").open(e, "p/branches").open(e, "p/branches/b1").file(e, "p/branches/b1/b.txt", "b\n").close(e, 3).end(e);
        e = svn.start("merge");
        svn.open(e, "p").open(e, "p/trunk").file(e, "p/trunk/b.txt", "b\n");
        // The mergeinfo names b1's revisions 2 to 3, the branch copy and its edit, by a path that
        // starts at the repository root.
        e.changeDirProperty("svn:mergeinfo", SVNPropertyValue.create("/p/branches/b1:2-3"));
        svn.close(e, 2).end(e);
        // The remote URL is the project directory p, one level below the path used in the
        // mergeinfo.
        GitSvnBridge2 bridge = mirror(tmp.newFolder("git"), svn.url.appendPath("p", false));
        GluedFetcher fetcher = new GluedFetcher(bridge, RemoteName.DEFAULT, handler);
        // The merge commit is expected to get b1's tip as its second parent when this option is
        // on.
        fetcher.setGitSvnCompatibleParentSearching(true);
        fetcher.run(ProgressMonitor.DEFAULT);

        RevCommit merge = history(bridge, "refs/remotes/trunk").get(0);
        assertEquals(2, merge.getParentCount());
        assertEquals(history(bridge, "refs/remotes/b1").get(0), merge.getParent(1));
        bridge.close();
    }

    @Test
    public void aCopySourceOutsideTheMirrorCannotBeFetched() throws Exception {
        SvnCommits svn = new SvnCommits(tmp.newFolder("svn"));
        ISVNEditor e = svn.start("layout");
        // other lies outside both trunk and branches, so no branch pattern covers it.
        svn.dir(e, "trunk").close(e, 1).dir(e, "branches").close(e, 1).dir(e, "other").file(e, "other/x", "x\n").close(e, 1).end(e);
        e = svn.start("branch from other");
        svn.open(e, "branches").copy(e, "branches/b1", "other", 1).close(e, 2).end(e);
        GitSvnBridge2 bridge = mirror(tmp.newFolder("git"), svn.url);
        new GluedFetcher(bridge, RemoteName.DEFAULT, handler).run(ProgressMonitor.DEFAULT);
        // copied from a path no branch holds, the branch arrives as a full add
        List<RevCommit> b1 = history(bridge, "refs/remotes/b1");
        // b1 has a single commit whose tree is the copied content.
        assertEquals(1, b1.size());
        assertEquals("x=100644:x\n", tree(bridge, b1.get(0)));
        // No tracking ref is created for the copy source.
        assertFalse(bridge.hasTracking(RefName.of("refs/remotes/other")));
        bridge.close();
    }

    static List<RevCommit> history(GitSvnBridge2 bridge, String ref) {
        List<RevCommit> history = new java.util.ArrayList<>();
        // If findObject gives null, the loop never runs and the list is empty.
        GitObjectId id = bridge.findObject(RefName.of(ref));
        while (id != null) {
            RevCommit commit = bridge.parseCommit(id);
            history.add(commit);
            // Only first parents are followed, so for a merge just the mainline is listed, newest
            // first.
            id = commit.getParentCount() > 0 ? GitObjectId.of(commit.getParent(0)) : null;
        }
        return history;
    }

    /** "path=mode:content " for each file of the commit's tree. */
    static String tree(GitSvnBridge2 bridge, RevCommit commit) throws Exception {
        StringBuilder result = new StringBuilder();
        TreeWalk walk = new TreeWalk(bridge.getRepository());
        // The commit is parsed again through the bridge so its tree is loaded before it is walked.
        walk.addTree(bridge.parseCommit(GitObjectId.of(commit)).getTree());
        // A recursive walk yields file paths such as dir/c.txt and skips directory entries.
        walk.setRecursive(true);
        while (walk.next()) {
            FileMode mode = walk.getFileMode(0);
            String text = new String(bridge.readBlob(GitObjectId.of(walk.getObjectId(0))), StandardCharsets.UTF_8);
            // Entries are separated by one space. Each file's content keeps its trailing newline,
            // which is why expected strings contain a newline followed by a space. Modes are
            // printed in octal, for example 100644 or 100755.
            result.append(result.length() == 0 ? "" : " ").append(walk.getPathString()).append('=')
                .append(Integer.toOctalString(mode.getBits())).append(':').append(text);
        }
        walk.release();
        return result.toString();
    }

    /**
     * Reads the whole file as UTF-8 without trimming, unlike GitFixture.read.
     */
    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
