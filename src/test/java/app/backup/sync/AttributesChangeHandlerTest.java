/*
 * Tests AttributesChangeHandler by walking an old tree and a new tree side by side. One test
 * records each ChangeListener call to check which rule lines count as added or removed per admin
 * file. The other checks that ChangeListener.DEFAULT accepts edits that leave the rules equal and
 * throws RecursivePatternException when they differ.
 */
package app.backup.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.TreeFormatter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.process.error.RecursivePatternException;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.config.rules.PatternInfo;
import app.svn.branch.config.rules.PatternFileKind;
import app.svn.branch.walk.TreeWalkRunner;
import app.svn.branch.walk.WalkedTree;

public class AttributesChangeHandlerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void walkOfTwoTreesReportsAddedAndRemovedRules() throws Exception {
        GitSvnBridge2 bridge = mirror();
        // The comment line is not a rule, and the *.txt rule comes back with other spacing and
        // CRLF endings, so only *.bin is removed and only *.sh is added.
        GitObjectId before = tree(bridge, ".gitattributes", "# eol\n*.txt text\n*.bin binary\n", ".gitignore", "build/\n",
                "a.txt", "a");
        GitObjectId after = tree(bridge, ".gitattributes", "*.txt   text\r\n*.sh eol=lf\r\n", "a.txt", "b",
                "z.txt", "z");
        final List<String> seen = new ArrayList<String>();
        ChangeListener listener = new ChangeListener() {
            public void onChange(GitObjectId treeId, PatternFileKind type, PatternInfo info, PatternInfo base, List added,
                                 List removed) {
                // info == null is recorded because the new tree has no .gitignore, so the
                // GIT_IGNORE call gets null info and reports build/ as removed.
                seen.add(type + " " + added + " " + removed + " " + (info == null) + " " + treeId);
            }
        };
        walk(bridge, before, after, listener);
        // The a.txt and z.txt changes produce no calls; only the two admin files are reported, in
        // this order.
        assertEquals("[GIT_ATTRIBUTES [*.sh eol=lf] [*.bin binary] false " + after
                + ", GIT_IGNORE [] [build/] true " + after + "]", seen.toString());
        bridge.close();
    }

    @Test
    public void defaultListenerStopsOnChangedRulesOnly() throws Exception {
        GitSvnBridge2 bridge = mirror();
        GitObjectId one = tree(bridge, ".gitignore", "*.o\n", "a", "1");
        // A blank line and a comment leave the rule list unchanged, so walking from one to same
        // must not throw.
        GitObjectId same = tree(bridge, ".gitignore", "*.o\n\n# note\n", "a", "2");
        GitObjectId other = tree(bridge, ".gitignore", "*.class\n", "a", "2");
        walk(bridge, one, same, ChangeListener.DEFAULT);
        try {
            walk(bridge, one, other, ChangeListener.DEFAULT);
            fail();
        } catch (RecursivePatternException e) {
            // Replacing *.o with *.class counts as one rule added and one removed, and the message
            // names the new tree.
            assertEquals("Rules of .gitignore changed in tree " + other + ": 1 added, 1 removed", e.getMessage());
        }
        bridge.close();
    }

    private GitSvnBridge2 mirror() throws Exception {
        SvnCommits svn = new SvnCommits(tmp.newFolder());
        return DetachedFetchTaskTest.mirror(tmp.newFolder(), svn.url);
    }

    private static void walk(GitSvnBridge2 bridge, GitObjectId from, GitObjectId to, ChangeListener listener)
            throws Exception {
        TreeWalkRunner runner = new TreeWalkRunner();
        // The first tree added is the old side and the second the new one; the handler also gets
        // the new tree's id, which every reported call carries.
        runner.add(new WalkedTree(bridge, from));
        runner.add(new WalkedTree(bridge, to));
        runner.setVisitor(new AttributesChangeHandler(bridge, listener, to));
        runner.run();
    }

    /** A tree of files given as name, content pairs, names in git order. */
    private static GitObjectId tree(GitSvnBridge2 bridge, String... files) throws Exception {
        ObjectInserter inserter = bridge.getRepository().newObjectInserter();
        try {
            TreeFormatter tree = new TreeFormatter();
            // Arguments come as name and content pairs, so an odd-length array fails at files[i +
            // 1].
            for (int i = 0; i < files.length; i += 2) {
                ObjectId blob = inserter.insert(Constants.OBJ_BLOB, files[i + 1].getBytes(StandardCharsets.UTF_8));
                tree.append(files[i], FileMode.REGULAR_FILE, blob);
            }
            GitObjectId id = GitObjectId.of(inserter.insert(tree));
            inserter.flush();
            return id;
        } finally {
            inserter.release();
        }
    }
}
