/*
 * Commits five files under trunk to a local svn repository, builds a git tree that differs from
 * it, and walks that tree with SvnCompareVisitor against svn revision 1. GitIgnoreVisitor,
 * UnchangedVisitor and a SinkVisitor are attached to the compare visitor. The SinkVisitor writes
 * into the compare visitor's own sink, which holds one "M", "D" or "A" line per differing path,
 * and that sink is what the assertion reads.
 */
package app.svn.branch.walk;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.TreeFormatter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.io.diff.SVNDeltaGenerator;

import app.backup.sync.AutoCrlfSetting;
import app.backup.sync.BranchPattern;
import app.backup.sync.CredentialProvider;
import app.backup.sync.GitObjectId;
import app.backup.sync.OptionsSource;
import app.backup.sync.RemoteName;
import app.svn.branch.BranchLayout;
import app.svn.branch.SvnRemote;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.SvnRemoteConfig;
import app.svn.branch.walk.visit.DefaultEntryFilter;
import app.svn.branch.walk.visit.UnchangedVisitor;
import app.svn.branch.walk.visit.GitIgnoreVisitor;
import app.svn.branch.walk.visit.SinkVisitor;
import app.svn.branch.walk.visit.WalkMode;

public class SvnCompareVisitorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void reportsWhatSvnHasOtherwiseThanTheGitTree() throws Exception {
        FSRepositoryFactory.setup();
        SVNURL url = SVNRepositoryFactory.createLocalRepository(tmp.newFolder("svn"), true, false);
        SVNRepository svn = SVNRepositoryFactory.create(url);
        // The edit opens the root, adds trunk and its files, and closes trunk and then the root;
        // closeEdit commits revision 1.
        ISVNEditor e = svn.getCommitEditor("r1", null);
        e.openRoot(-1);
        e.addDir("trunk", null, -1);
        add(e, "trunk/same.txt", "same\n", null);
        // crlf.txt and lf.txt hold the same CRLF bytes; only crlf.txt carries svn:eol-style CRLF.
        add(e, "trunk/crlf.txt", "x\r\ny\r\n", "CRLF");
        add(e, "trunk/lf.txt", "x\r\ny\r\n", null);
        add(e, "trunk/changed.txt", "new\n", null);
        add(e, "trunk/svnonly.txt", "s\n", null);
        e.closeDir();
        e.closeDir();
        e.closeEdit();

        GitSvnBridge2 bridge = GitSvnBridge2.openRepository(tmp.newFolder("git"), CredentialProvider.DEFAULT,
                OptionsSource.DEFAULT);
        bridge.initialize(SvnRemoteConfig.create(app.backup.sync.SvnLocation.fromUrl(url), RemoteName.DEFAULT,
                BranchLayout.STANDARD, false), false, false, null, AutoCrlfSetting.DEFAULT);
        // Entries are name/content pairs in git's sorted order, with ".gitignore" first.
        // changed.txt differs in content, gitonly.txt is absent from svn, and crlf.txt and lf.txt
        // hold LF line ends.
        GitObjectId tree = tree(bridge, ".gitignore", "*.o\n", "changed.txt", "old\n", "crlf.txt", "x\ny\n",
                "gitonly.txt", "g\n", "lf.txt", "x\ny\n", "same.txt", "same\n");
        // The remote comes from the config that initialize stored under the default name, on the
        // standard layout's trunk.
        SvnRemote remote = bridge.newSvnRemote(bridge.getRemoteConfig().getRemote(RemoteName.DEFAULT));
        BranchPattern trunk = BranchLayout.STANDARD.getTrunk();

        // The final argument selects svn revision 1, the one committed above.
        SvnCompareVisitor compareVisitor = new SvnCompareVisitor(bridge, remote, new DefaultEntryFilter(bridge),
                WalkMode.DEFAULT_MODE, trunk, 1);
        compareVisitor.addVisitor(new GitIgnoreVisitor());
        compareVisitor.addVisitor(new UnchangedVisitor());
        compareVisitor.addVisitor(new SinkVisitor(bridge, compareVisitor.getState(), compareVisitor.getSink()));
        TreeWalkRunner runner = new TreeWalkRunner();
        runner.add(new WalkTask(new WalkedTree(bridge, tree), compareVisitor, "", true));
        runner.run();

        // crlf.txt differs only in the line ends its svn:eol-style converts; .gitignore comes from svn:ignore
        assertEquals(Arrays.asList("M trunk/changed.txt", "D trunk/gitonly.txt", "M trunk/lf.txt",
                "A trunk/svnonly.txt"), compareVisitor.getSink());
        // The bridge is closed only when the assertion passes.
        bridge.close();
    }

    /**
     * The property is set before the text is sent. sendDelta streams the whole content as a delta
     * against no base, and with true it returns the checksum that closeFile needs.
     */
    private static void add(ISVNEditor e, String path, String content, String eolStyle) throws Exception {
        e.addFile(path, null, -1);
        if (eolStyle != null) {
            e.changeFileProperty(path, "svn:eol-style", SVNPropertyValue.create(eolStyle));
        }
        e.applyTextDelta(path, null);
        String checksum = new SVNDeltaGenerator().sendDelta(path,
                new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), e, true);
        e.closeFile(path, checksum);
    }

    /** A tree of files given as name, content pairs in git order. */
    private static GitObjectId tree(GitSvnBridge2 bridge, String... files) throws Exception {
        // files must hold an even number of strings, as name followed by content; an odd count
        // indexes past the end.
        ObjectInserter inserter = bridge.getRepository().newObjectInserter();
        try {
            TreeFormatter formatter = new TreeFormatter();
            for (int i = 0; i < files.length; i += 2) {
                formatter.append(files[i], FileMode.REGULAR_FILE,
                        inserter.insert(Constants.OBJ_BLOB, files[i + 1].getBytes(StandardCharsets.UTF_8)));
            }
            GitObjectId tree = GitObjectId.of(inserter.insert(formatter));
            // Flushing makes the inserted blobs and tree readable before the id is returned;
            // release runs even if an insert fails.
            inserter.flush();
            return tree;
        } finally {
            inserter.release();
        }
    }
}
