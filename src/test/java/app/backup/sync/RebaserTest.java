/*
 * Runs Rebaser against throwaway git repositories built with GitFixture, and checks the commits,
 * trees, checked-out ref and working tree it leaves behind. Commits made only on the source branch
 * are replayed onto the target. A source commit whose tree matches a target commit is paired with
 * it. A branch with its own root is stacked on the target. On a conflict, a plain git rebase is
 * left stopped.
 */
package app.backup.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.process.errors.CheckoutException;

public class RebaserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** master: A-B-E; feature: A-B-C-D, checked out. */
    private GitFixture twoBranches(String masterA, String featureA) throws Exception {
        GitFixture g = new GitFixture(tmp.newFolder());
        // Five lines give the two branches room to edit opposite ends of a.txt without touching
        // the same hunk.
        g.commit("a.txt", "1\n2\n3\n4\n5\n");
        g.commit("b.txt", "b\n");
        g.git("checkout", "-q", "-b", "feature");
        g.commit("c.txt", "c\n");
        g.commit("a.txt", featureA);
        g.git("checkout", "-q", "master");
        g.commit("a.txt", masterA);
        g.git("checkout", "-q", "feature");
        return g;
    }

    @Test
    public void sourceOnlyCommitsGoOnTopOfTarget() throws Exception {
        // Master edits the last line of a.txt and feature edits the first, so the three-way merge
        // of a.txt is clean.
        GitFixture g = twoBranches("1\n2\n3\n4\nmaster\n", "feature\n2\n3\n4\n5\n");
        String master = g.git("rev-parse", "master");

        // A null source rebases the branch that is checked out, and HEAD still points at feature
        // afterwards.
        new Rebaser(g.open(), g.handler).rebase(null, RefName.of("refs/heads/master"));

        assertEquals("refs/heads/feature", g.git("symbolic-ref", "HEAD"));
        // The two feature-only commits, c.txt and then a.txt, now sit directly on master's head,
        // so feature~2 is master.
        assertEquals(master, g.git("rev-parse", "feature~2"));
        assertEquals("change a.txt|change c.txt", g.git("log", "-2", "--format=%s").replace('\n', '|'));
        assertEquals("a.txt b.txt c.txt", g.files("feature"));
        assertEquals("feature\n2\n3\n4\nmaster", g.read("feature", "a.txt"));
        assertEquals("", g.git("status", "--porcelain"));
    }

    @Test
    public void aCommitAlsoOnTargetIsPairedAndTheRestGoesOnTheTargetHead() throws Exception {
        GitFixture g = new GitFixture(tmp.newFolder());
        g.commit("a.txt", "a\n");
        g.git("checkout", "-q", "-b", "feature");
        g.commit("c.txt", "c\n");
        // Amending only the message keeps the tree of master's later c.txt commit but gives the
        // commit a different id.
        g.git("commit", "-q", "--amend", "-m", "same tree as on master");
        g.commit("d.txt", "d\n");
        g.git("checkout", "-q", "master");
        g.commit("c.txt", "c\n");
        String master = g.commit("e.txt", "e\n");
        g.git("checkout", "-q", "feature");
        String feature = g.git("rev-parse", "feature");

        new Rebaser(g.open(), g.handler).rebase(null, RefName.of("refs/heads/master"));

        // Only the d.txt commit stays on top of master, because the c.txt commit was paired with
        // master's and dropped.
        assertEquals(master, g.git("rev-parse", "feature~1"));
        assertEquals("a.txt c.txt d.txt e.txt", g.files("feature"));
        // the same trees and messages as git rebase gives
        g.git("checkout", "-q", "-b", "plain", feature);
        // The plain git rebase of the original feature commit is the reference result.
        g.git("rebase", "-q", "master");
        assertEquals(g.git("log", "--format=%T %s", "plain"), g.git("log", "--format=%T %s", "feature"));
    }

    @Test
    public void aSourceWithARootOfItsOwnGoesOnTopOfTarget() throws Exception {
        GitFixture g = new GitFixture(tmp.newFolder());
        g.commit("a.txt", "a\n");
        String master = g.commit("b.txt", "b\n");
        g.git("checkout", "-q", "--orphan", "feature");
        // The orphan checkout keeps master's files in the index, so removing them gives feature a
        // root commit holding only its own files.
        g.git("rm", "-q", "-rf", ".");
        g.commit("p.txt", "p\n");
        g.commit("q.txt", "q\n");

        new Rebaser(g.open(), g.handler).rebase(RefName.of("refs/heads/feature"), RefName.of("refs/heads/master"));

        assertEquals(master, g.git("rev-parse", "feature~2"));
        assertEquals("a.txt b.txt p.txt q.txt", g.files("feature"));
        assertEquals("", g.git("status", "--porcelain"));
    }

    @Test
    public void conflictFallsBackToGitRebase() throws Exception {
        // Both branches rewrite the first line of a.txt, so the merge cannot resolve it.
        GitFixture g = twoBranches("master\n2\n3\n4\n5\n", "feature\n2\n3\n4\n5\n");
        String feature = g.git("rev-parse", "feature");

        try {
            new Rebaser(g.open(), g.handler).rebase(null, RefName.of("refs/heads/master"));
            fail();
        } catch (CheckoutException e) {
            // git rebase stops at the same conflict
        }
        // The fallback leaves git's own rebase state directory behind, stopped at the conflict.
        assertTrue(new File(g.dir, ".git/rebase-merge").isDirectory() || new File(g.dir, ".git/rebase-apply").isDirectory());
        // The feature ref itself has not moved yet while git rebase is stopped.
        assertEquals(feature, g.git("rev-parse", "feature"));
    }
}
