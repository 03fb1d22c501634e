/*
 * Drives the git command-line handler against real repositories built by the git on the machine.
 * Each test starts from three commits: A on master, B on topic, C on master. Calls cover rebase,
 * multi-parent merge, init, fetch, work-tree checks, config flags and reset. Outcomes are read
 * back with git itself through the git helper. Each handler call gets a freshly opened repository
 * context from open().
 */
package app.svn.branch;

import app.backup.sync.CredentialProvider;
import app.backup.sync.GitObjectId;
import app.backup.sync.OptionsSource;
import app.backup.sync.RefName;
import app.process.errors.CheckoutException;
import app.process.errors.StateException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.jgit.lib.ObjectId;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The git command-line handler on repositories made with the machine's git.
 */
public class GitSvnBridgeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One handler serves every test; the cast selects the String constructor.
     */
    private final GitSvnBridge bridge = new GitSvnBridge((String) null);
    private File dir;
    /**
     * Full hashes of commits A, B and C, filled in by setUp.
     */
    private String a;
    private String b;
    private String c;

    /** A on master, B on topic from A, C on master from A; topic is checked out. */
    @Before
    public void setUp() throws Exception {
        dir = tmp.newFolder("repo");
        git(dir, "init", "-q");
        git(dir, "config", "user.name", "Test");
        git(dir, "config", "user.email", "test@example.com");
        // Naming the branch master keeps the tests independent of the machine's default branch
        // name.
        git(dir, "checkout", "-q", "-b", "master");
        a = commit(dir, "a", "a");
        git(dir, "checkout", "-q", "-b", "topic");
        b = commit(dir, "b", "b");
        git(dir, "checkout", "-q", "master");
        c = commit(dir, "c", "c");
        git(dir, "checkout", "-q", "topic");
    }

    @Test
    public void rebasesTheCurrentBranchOntoACommitAfterItsUpstream() throws Exception {
        // A HEAD spec equal to, but not the same instance as, RefName.HEAD_REF still means the
        // current branch, so the branch itself moves; so does the branch named by its full ref.
        for (String ref : new String[] {"HEAD", "refs/heads/topic"}) {
            // Each pass resets topic to B, so the second spec starts from the same state as the
            // first.
            git(dir, "reset", "-q", "--hard", b);
            // Commits after A on topic, that is B, are replayed onto C, so topic ends with C as
            // parent and B's message on top.
            bridge.rebaseOnto(open(dir), new RevisionSpec(RefName.of(ref)), id(a), id(c));

            assertEquals("refs/heads/topic", git(dir, "symbolic-ref", "HEAD"));
            assertEquals(c, git(dir, "rev-parse", "topic^"));
            assertEquals("b", git(dir, "log", "-1", "--format=%s", "topic"));
            assertTrue(new File(dir, "c").isFile());
        }
    }

    @Test
    public void movesTheBranchWhenHeadIsTheUpstream() throws Exception {
        // With B as both the upstream and HEAD, nothing is left to replay, so topic simply moves
        // to C and file b disappears from the work tree.
        bridge.rebaseOnto(open(dir), null, id(b), id(c));

        assertEquals("refs/heads/topic", git(dir, "symbolic-ref", "HEAD"));
        assertEquals(c, git(dir, "rev-parse", "topic"));
        assertFalse(new File(dir, "b").exists());
    }

    @Test
    public void rebasesFromTheRootWithoutAnUpstream() throws Exception {
        // An orphan branch with a single root commit x has no ancestor in common with C.
        git(dir, "checkout", "-q", "--orphan", "other");
        git(dir, "rm", "-q", "-rf", ".");
        commit(dir, "x", "x");

        // With a null upstream the whole branch, from its root, is replayed onto C.
        bridge.rebaseOnto(open(dir), null, null, id(c));

        assertEquals(c, git(dir, "rev-parse", "other^"));
        assertEquals("x", git(dir, "log", "-1", "--format=%s", "other"));
    }

    @Test
    public void failedRebaseIsACheckoutExceptionAndCanBeAborted() throws Exception {
        // Master gets its own file b with different content, which conflicts with B when B is
        // replayed.
        git(dir, "checkout", "-q", "master");
        commit(dir, "b", "conflicting");
        String master = git(dir, "rev-parse", "HEAD");
        git(dir, "checkout", "-q", "topic");
        try {
            bridge.rebaseOnto(open(dir), null, id(a), id(master));
            fail();
        } catch (CheckoutException expected) {
        }
        // After the failed rebase, onStart leaves topic checked out at B again.
        bridge.onStart(open(dir));
        assertEquals(b, git(dir, "rev-parse", "HEAD"));
        assertEquals("refs/heads/topic", git(dir, "symbolic-ref", "HEAD"));
    }

    @Test
    public void mergesSeveralCommitsIntoOne() throws Exception {
        // D is committed on a detached HEAD at A, so B, C and D all branch from A.
        git(dir, "checkout", "-q", a);
        String d = commit(dir, "d", "d");

        bridge.mergeIntoHead(open(dir), Arrays.asList(id(b), id(c), id(d)));

        // The new commit has exactly the given commits as parents, in list order, and its tree
        // holds every file with nothing left uncommitted.
        assertEquals(b + " " + c + " " + d, git(dir, "log", "-1", "--format=%P"));
        for (String f : new String[] {"a", "b", "c", "d"}) {
            assertTrue(f, new File(dir, f).isFile());
        }
        assertEquals("", git(dir, "status", "--porcelain"));
    }

    @Test
    public void initCreatesBareAndNonBareRepositories() throws Exception {
        File bare = new File(tmp.getRoot(), "bare");
        // With the second flag set the repository is bare, and it gets the template's hooks
        // directory.
        bridge.createRepository(open(bare), false, true);
        assertEquals("true", git(bare, "config", "core.bare"));
        assertTrue(new File(bare, "hooks").isDirectory());

        File plain = new File(tmp.getRoot(), "plain");
        bridge.createRepository(open(plain), true, false);
        assertEquals("false", git(plain, "config", "core.bare"));
        // An empty repository gets nothing from the template.
        assertFalse(new File(plain, ".git/hooks").exists());
    }

    @Test
    public void fetchesTheRefsOfAnotherRepository() throws Exception {
        git(dir, "update-ref", "refs/remotes/svn/trunk", c);
        git(dir, "update-ref", "refs/remotes/svn/branches/b1", b);
        git(dir, "tag", "t1", a);
        File target = tmp.newFolder("target");
        git(target, "init", "-q", "--bare");

        // The target comes first and the source second; refs are copied under the same names,
        // including tags and local branches.
        bridge.fetchFrom(open(target), open(dir));

        assertEquals(c, git(target, "rev-parse", "refs/remotes/svn/trunk"));
        assertEquals(b, git(target, "rev-parse", "refs/remotes/svn/branches/b1"));
        assertEquals(a, git(target, "rev-parse", "refs/tags/t1"));
        assertEquals(c, git(target, "rev-parse", "refs/heads/master"));
    }

    @Test
    public void cleanTreeCheckFailsOnUnstagedAndOnStagedChanges() throws Exception {
        File file = new File(dir, "b");
        // A file that was only touched is clean once the index is refreshed.
        file.setLastModified(System.currentTimeMillis() + 5000);
        // A changed timestamp alone must not count as a change.
        bridge.checkWorkTree(open(dir));

        // Changed content that is not yet staged fails with the unstaged-changes message.
        Files.write(file.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
        try {
            bridge.checkWorkTree(open(dir));
            fail();
        } catch (StateException e) {
            assertEquals("The working tree has unstaged changes", e.getMessage());
        }
        // Once the change is staged, the failure moves to the index check, which has its own
        // message.
        git(dir, "add", "b");
        try {
            bridge.checkWorkTree(open(dir));
            fail();
        } catch (StateException e) {
            assertEquals("The repository index has unstashed changes", e.getMessage());
        }
    }

    @Test
    public void readsConfigFlags() throws Exception {
        // Only a value equal to true, ignoring case, reads as set: yes, an unset key and a folder
        // that is no repository all read as false, whatever default is passed.
        git(dir, "config", "svn.flag", "TRUE");
        git(dir, "config", "svn.other", "yes");
        GitSvnBridge2 ctx = open(dir);
        assertTrue(bridge.readConfigFlag(ctx, "svn", "flag", false));
        assertFalse(bridge.readConfigFlag(ctx, "svn", "other", true));
        assertFalse(bridge.readConfigFlag(ctx, "svn", "unset", true));
        assertFalse(bridge.readConfigFlag(open(tmp.newFolder("none")), "svn", "flag", true));
    }

    @Test
    public void resetKeepsTheWorkTreeUnlessHard() throws Exception {
        File file = new File(dir, "a");
        Files.write(file.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
        // Without hard, HEAD moves to A but the edited file keeps its new content.
        bridge.resetToCommit(dir, new RevisionSpec(id(a)), false);
        assertEquals(a, git(dir, "rev-parse", "HEAD"));
        assertEquals("changed", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        bridge.resetToCommit(dir, new RevisionSpec(id(c)), true);
        // A hard reset to C rewrites file a back to its committed content.
        assertEquals("a", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Opens a new context on each call; these contexts are not closed.
     */
    private GitSvnBridge2 open(File location) {
        return GitSvnBridge2.openRepository(location, CredentialProvider.DEFAULT, OptionsSource.DEFAULT);
    }

    private static GitObjectId id(String hex) {
        return GitObjectId.of(ObjectId.fromString(hex));
    }

    /**
     * Writes one file, commits it with the file name as its message, and returns the new HEAD
     * hash; tests compare that message through log %s.
     */
    private static String commit(File repo, String file, String content) throws Exception {
        Files.write(new File(repo, file).toPath(), content.getBytes(StandardCharsets.UTF_8));
        git(repo, "add", file);
        git(repo, "commit", "-q", "-m", file);
        return git(repo, "rev-parse", "HEAD");
    }

    /**
     * Runs git in the given folder with stderr merged into stdout, and returns the trimmed output.
     * All output is read before waitFor, so a full pipe cannot stall the process. A nonzero exit
     * fails the test, and the message shows the command line and its output.
     */
    static String git(File repo, String... args) throws Exception {
        String[] line = new String[args.length + 1];
        line[0] = "git";
        System.arraycopy(args, 0, line, 1, args.length);
        Process p = new ProcessBuilder(line).directory(repo).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(Arrays.toString(line) + ": " + out, 0, p.waitFor());
        return out;
    }
}
