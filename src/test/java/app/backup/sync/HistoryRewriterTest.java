/*
 * Tests HistoryRewriter on repositories built with GitFixture. The cases are replacing a commit in
 * the history of every ref, grafting a copy onto another commit, and rolling back a run that
 * stopped on a conflict. Each test builds the same shape with history(altB) and asks the rewriter
 * to put alt in place of b, with alt's b.txt chosen per test. Results are checked with git:
 * ancestry of refs, file contents, the symbolic HEAD and a clean status.
 */
package app.backup.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jgit.lib.ObjectId;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.process.errors.CheckoutException;

public class HistoryRewriterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private GitFixture g;
    /**
     * Id of commit B, set by history.
     */
    private String b;
    /**
     * Id of the commit on A whose b.txt is the test's altB, set by history.
     */
    private String alt;

    /** master: A-B-C, other: A-B-D, and an unreferenced commit alt on A. */
    private void history(String altB) throws Exception {
        g = new GitFixture(tmp.newFolder());
        g.commit("a.txt", "a\n");
        g.git("checkout", "-q", "-b", "alt");
        alt = g.commit("b.txt", altB);
        g.git("checkout", "-q", "master");
        // B's b.txt has five lines; C later changes only its first line to "c".
        b = g.commit("b.txt", "1\n2\n3\n4\n5\n");
        g.git("checkout", "-q", "-b", "other");
        g.commit("d.txt", "d\n");
        g.git("checkout", "-q", "master");
        // Deleting the alt branch leaves alt reachable by id only.
        g.git("branch", "-q", "-D", "alt");
        g.commit("b.txt", "c\n2\n3\n4\n5\n");
    }

    private static GitObjectId id(String hex) {
        return GitObjectId.of(ObjectId.fromString(hex));
    }

    @Test
    public void replacesACommitInTheHistoryOfEveryRef() throws Exception {
        history("1\n2\n3\n4\nalt\n");
        HistoryRewriter rewriter = new HistoryRewriter(g.open(), id(b), id(alt), g.handler);
        rewriter.setListener(new RefUpdateListener(g.bridge, g.handler, null));
        rewriter.run(ProgressMonitor.DEFAULT);

        // alt now sits in B's place below both C and D.
        assertEquals(alt, g.git("rev-parse", "master~1"));
        assertEquals(alt, g.git("rev-parse", "other~1"));
        assertEquals("c\n2\n3\n4\nalt", g.read("master", "b.txt"));
        assertEquals("a.txt b.txt d.txt", g.files("other"));
        assertEquals("refs/heads/master", g.git("symbolic-ref", "HEAD"));
        // An empty porcelain status shows the work tree and index match the rewritten master.
        assertEquals("", g.git("status", "--porcelain"));
    }

    @Test
    public void graftsACopyOntoAnotherCommit() throws Exception {
        history("alt\n");
        // The extra true argument grafts instead of replacing: a copy of B goes on top of alt.
        HistoryRewriter rewriter = new HistoryRewriter(g.open(), id(b), id(alt), true, g.handler);
        rewriter.setListener(new RefUpdateListener(g.bridge, g.handler, null));
        rewriter.run(ProgressMonitor.DEFAULT);

        assertEquals(alt, g.git("rev-parse", "master~2"));
        // master~1 carries B's tree on top of alt, so C's b.txt is unchanged even though alt's
        // content would conflict with C.
        assertEquals(g.git("rev-parse", b + "^{tree}"), g.git("rev-parse", "master~1^{tree}"));
        assertEquals("c\n2\n3\n4\n5", g.read("master", "b.txt"));
    }

    @Test
    public void rollbackOfAnInterruptedRunRestoresHeadAndItsReflog() throws Exception {
        history("x\n2\n3\n4\n5\n");
        String master = g.git("rev-parse", "master");
        File reflog = new File(g.dir, ".git/logs/HEAD");
        // The HEAD reflog is saved so the rollback can be shown to keep its earlier entries.
        byte[] before = Files.readAllBytes(reflog.toPath());
        HistoryRewriter rewriter = new HistoryRewriter(g.open(), id(b), id(alt), g.handler);
        rewriter.setKeepOpen(false);
        try {
            rewriter.run(ProgressMonitor.DEFAULT);
            fail();
        } catch (CheckoutException e) {
            // b.txt conflicts; the run stops and leaves its state behind
        }

        // The constructor with true rolls back the run left behind by the failed one.
        new HistoryRewriter(g.bridge, true, g.handler).run(ProgressMonitor.DEFAULT);

        String after = new String(Files.readAllBytes(reflog.toPath()), "UTF-8");
        // The earlier reflog must survive as a prefix, with no entry containing from@gc.
        assertTrue(after.startsWith(new String(before, "UTF-8")));
        assertFalse(after.contains("from@gc"));
        assertEquals("refs/heads/master", g.git("symbolic-ref", "HEAD"));
        assertEquals(master, g.git("rev-parse", "HEAD"));
        assertEquals("", g.git("status", "--porcelain"));
        // The rollback removes the .git/rewrite-state directory along with undoing the run.
        assertFalse(new File(g.dir, ".git/rewrite-state").exists());
    }
}
