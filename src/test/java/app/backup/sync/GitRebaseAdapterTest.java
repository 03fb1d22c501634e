/*
 * Checks that GitRebaseAdapter.rebaseOnto replays the checked-out branch onto a given commit. In
 * the fixture, feature holds two edits of c.txt on top of a.txt, and master gains t.txt after
 * feature branched. After the rebase, the two feature commits must sit directly on master's tip,
 * with all three files and the later c.txt content. HEAD must stay attached to feature, with the
 * index updated.
 */
package app.backup.sync;

import static org.junit.Assert.assertEquals;

import org.eclipse.jgit.lib.ObjectId;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.svn.branch.RevisionSpec;

public class GitRebaseAdapterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void replaysHeadOntoTargetKeepingTheTargetChanges() throws Exception {
        GitFixture g = new GitFixture(tmp.newFolder());
        g.commit("a.txt", "a\n");
        g.git("checkout", "-q", "-b", "feature");
        g.commit("c.txt", "c\n");
        g.commit("c.txt", "d\n");
        g.git("checkout", "-q", "master");
        // target is master's tip, which adds t.txt and is not an ancestor of feature.
        String target = g.commit("t.txt", "t\n");
        g.git("checkout", "-q", "feature");
        GitObjectId t = GitObjectId.of(ObjectId.fromString(target));

        // As Rebaser's fallback calls it: upstream and onto are both the target head.
        new GitRebaseAdapter(OptionsSource.DEFAULT).rebaseOnto(g.open(), RevisionSpec.HEAD, t, t);

        // Both feature commits were replayed, so the commit two steps below feature is the target.
        assertEquals(target, g.git("rev-parse", "feature~2"));
        assertEquals("a.txt c.txt t.txt", g.files("feature"));
        // The expected value is "d" rather than "d\n" because GitFixture trims output.
        assertEquals("d", g.read("feature", "c.txt"));
        assertEquals("refs/heads/feature", g.git("symbolic-ref", "HEAD"));
        // ls-files reads the index, so this checks that the index was moved along with the branch.
        assertEquals("a.txt c.txt t.txt", g.git("ls-files").replace('\n', ' '));
    }
}
