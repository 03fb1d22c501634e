/*
 * Drives the detached fetch task through its steps and compares the end result with a plain fetch
 * of the same svn history. The pending step is read from the mirror's svn state: DETACHED_FETCH
 * after a run stopped at checkout, DETACHED_JOIN after a run stopped before the join, and null
 * once a run is finished. The task constructor that takes a branch starts a run. The shorter
 * constructors abort when passed a single true, or continue a pending run otherwise. The static
 * helpers standard, mirror, fetch and history build fixtures that the other tests in this package
 * reuse.
 */
package app.backup.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNURL;

import app.process.errors.RepositoryException;
import app.svn.branch.BranchLayout;
import app.svn.branch.GitSvnBridge;
import app.svn.branch.GitSvnBridge2;

public class DetachedFetchTaskTest {
    /**
     * The trunk pattern of the standard layout, also passed to CheckoutOperation by
     * CheckoutOperationTest.
     */
    static final BranchPattern TRUNK = BranchLayout.STANDARD.getTrunk();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The same handler is passed to every task and fetcher in these tests.
     */
    private final SyncHandler handler = new GitSvnBridge((String) null);

    @Test
    public void abortsStartsContinuesAndJoinsWhatAPlainFetchGives() throws Exception {
        SvnCommits svn = standard(tmp.newFolder("svn"));
        // r5 copies trunk@4 to branches/b1, and the mirror is fetched to exactly that revision; r6
        // then adds trunk/b.txt and r7 tags trunk@6 as t1.
        long r5 = svn.copy("branches/b1", "trunk", 4);
        GitSvnBridge2 main = mirror(tmp.newFolder("main"), svn.url);
        fetch(main, handler, r5);
        svn.file("trunk/b.txt", "two\n");
        svn.copy("tags/t1", "trunk", 6);

        // checkout step only, then aborted
        new DetachedFetchTask(main, RemoteName.DEFAULT, TRUNK, -1, false, true, true, handler).run(ProgressMonitor.DEFAULT);
        // This run stopped after its checkout step, so the state rests at DETACHED_FETCH.
        assertEquals(DetachedFetchStep.DETACHED_FETCH, main.getSvnState().getState());
        // Aborting clears the pending target.
        new DetachedFetchTask(main, true, handler).run(ProgressMonitor.DEFAULT);
        assertNull(main.getSvnState().getTarget());

        // started up to the join, which a later run continues
        new DetachedFetchTask(main, RemoteName.DEFAULT, TRUNK, -1, false, false, true, handler).run(ProgressMonitor.DEFAULT);
        // This run stopped before the join, so the join is still pending.
        assertEquals(DetachedFetchStep.DETACHED_JOIN, main.getSvnState().getState());
        try {
            // Starting a new run while one is pending is refused. The message names the pending
            // branch, and HEAD stands for its -1 revision.
            new DetachedFetchTask(main, RemoteName.DEFAULT, TRUNK, r5, false, false, false, handler).run(ProgressMonitor.DEFAULT);
            fail();
        } catch (RepositoryException e) {
            assertEquals("Cannot start detached fetch: you should continue or abort the previous one (trunk, HEAD)",
                    e.getMessage());
        }
        // Continuing finishes the pending join and clears the state.
        new DetachedFetchTask(main, false, false, false, handler).run(ProgressMonitor.DEFAULT);
        assertNull(main.getSvnState().getState());

        // a later detached fetch, all steps at once, takes what svn got since
        svn.file("trunk/c.txt", "three\n");
        // With all three flags false, one run goes through every step and takes r8 as well.
        new DetachedFetchTask(main, RemoteName.DEFAULT, TRUNK, -1, false, false, false, handler).run(ProgressMonitor.DEFAULT);

        // A second mirror fetched plainly to HEAD gives the reference histories for trunk, b1 and
        // t1.
        GitSvnBridge2 plain = mirror(tmp.newFolder("plain"), svn.url);
        fetch(plain, handler, -1);
        main.reopen();
        for (String ref : new String[] {"refs/remotes/trunk", "refs/remotes/b1", "refs/remotes/tags/t1"}) {
            assertEquals(ref, history(plain, ref), history(main, ref));
        }
        // The end revision is 8: b.txt at r6, the tag at r7 and c.txt at r8.
        assertEquals(8, main.newSvnRemote(main.getRemoteConfig().getRemote(RemoteName.DEFAULT)).getEndRevision());
        main.close();
        plain.close();
    }

    @Test
    public void continuingWithoutAStartedFetchIsRefused() throws Exception {
        GitSvnBridge2 main = mirror(tmp.newFolder("main"), standard(tmp.newFolder("svn")).url);
        try {
            new DetachedFetchTask(main, false, false, false, handler).run(ProgressMonitor.DEFAULT);
            fail();
        } catch (RepositoryException e) {
            // Continuing fails when no run has been started.
            assertEquals("Cannot continue detached fetch: it is not started", e.getMessage());
        }
        main.close();
    }

    /**
     * The test fails if the run takes longer than a minute, which stops a pass that keeps trying
     * to catch up.
     */
    @Test(timeout = 60000)
    public void aPassThatCannotCatchUpEndsTheFetch() throws Exception {
        File dir = tmp.newFolder("svn");
        SvnCommits svn = standard(dir);
        File backup = new File(tmp.getRoot(), "backup");
        // Copies the svn repository as it is at r4 with the cp command on the machine, and asserts
        // exit code 0.
        assertEquals(0, new ProcessBuilder("cp", "-a", dir.getPath(), backup.getPath()).start().waitFor());
        // r5 adds trunk/b.txt, and the mirror takes it before the svn repository is rolled back.
        svn.file("trunk/b.txt", "two\n");
        GitSvnBridge2 main = mirror(tmp.newFolder("main"), svn.url);
        fetch(main, handler, -1);
        // svn is restored from its backup at r4, below the r5 the mirror fetched
        org.eclipse.jgit.util.FileUtils.delete(dir, org.eclipse.jgit.util.FileUtils.RECURSIVE);
        assertEquals(0, new ProcessBuilder("cp", "-a", backup.getPath(), dir.getPath()).start().waitFor());

        // Run against an svn repository that is now behind the mirror, the detached fetch must
        // still end with no pending state.
        new DetachedFetchTask(main, RemoteName.DEFAULT, TRUNK, -1, false, false, false, handler).run(ProgressMonitor.DEFAULT);
        assertNull(main.getSvnState().getState());
        main.close();
    }

    /** trunk, branches and tags at r1-r3, trunk/a.txt at r4. */
    static SvnCommits standard(File dir) throws Exception {
        SvnCommits svn = new SvnCommits(dir);
        svn.mkdir("trunk");
        svn.mkdir("branches");
        svn.mkdir("tags");
        // Each mkdir and file call commits one revision, so the four calls give r1 to r4.
        svn.file("trunk/a.txt", "one\n");
        return svn;
    }

    static GitSvnBridge2 mirror(File dir, SVNURL url) {
        // Wraps the svn URL as an SvnLocation and delegates to SubmoduleConfiguratorTest.
        return SubmoduleConfiguratorTest.mirror(dir, SvnLocation.fromUrl(url));
    }

    /** Fetches the default remote up to the revision, -1 for HEAD. */
    static void fetch(GitSvnBridge2 bridge, SyncHandler handler, long revision) {
        GluedFetcher fetcher = new GluedFetcher(bridge, RemoteName.DEFAULT, handler);
        // A revision of -1 is passed through unchanged and means HEAD.
        fetcher.setTargetRevision(revision);
        fetcher.run(ProgressMonitor.DEFAULT);
    }

    /** Tree and message of each commit along the first parents of a ref. */
    static List<String> history(GitSvnBridge2 bridge, String ref) {
        List<String> history = new ArrayList<>();
        // Entries run newest first along first parents, and each is the tree id, a space and the
        // full message.
        for (RevCommit commit : GluedFetcherTest.history(bridge, ref)) {
            history.add(commit.getTree().name() + " " + commit.getFullMessage());
        }
        return history;
    }
}
