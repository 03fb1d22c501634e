/*
 * Drives SubmoduleConfigurator against a parent git-svn mirror and reads the result back with
 * SubmoduleStatusChecker and SubmoduleChange. The configurator adds submodule entries. It refuses
 * duplicates and entries whose mirror is not initialized. It can pick an entry by path, by name or
 * by the mirror found at its path, and then rename it and rewrite its location, remote, layout and
 * revision from the submodule's own mirror. Entries are written straight into the submodules file
 * with SubmoduleChange.apply when a test needs a state the configurator would not make.
 */
package app.backup.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.process.errors.RepositoryException;
import app.svn.branch.BranchLayout;
import app.svn.branch.GitSvnBridge;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.SubmoduleLocation;
import app.svn.branch.SubmoduleChange;
import app.svn.branch.SubmoduleEntry;
import app.svn.branch.SvnRemoteConfig;

public class SubmoduleConfiguratorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SvnLocation parentUrl;
    private SvnLocation otherUrl;
    private GitSvnBridge2 parent;

    @Before
    public void setUp() throws Exception {
        // Two empty repositories: the parent mirrors the first, and the second stands for a
        // location outside it.
        parentUrl = SvnLocation.fromUrl(new SvnCommits(tmp.newFolder("svn1")).url);
        otherUrl = SvnLocation.fromUrl(new SvnCommits(tmp.newFolder("svn2")).url);
        parent = mirror(tmp.newFolder("parent"), parentUrl);
        // one submodule below the parent's svn location, one elsewhere
        mirror(new File(parent.getLayout().getWorkTree(), "lib"), parentUrl.resolve("libs/lib", false)).close();
        mirror(new File(parent.getLayout().getWorkTree(), "ext"), otherUrl.resolve("ext", false)).close();
    }

    @Test
    public void addsEntriesAndReconfiguresOneByPathOrUrl() throws Exception {
        add("lib");
        add("ext");
        // Each status element reads label, path, location and status. lib's location is shown
        // relative to the parent as libs/lib, and both are NO_HEAD because their repositories have
        // no revisions.
        assertEquals("[lib lib libs/lib NO_HEAD, ext ext " + otherUrl + "/ext NO_HEAD]", status());

        // the ext mirror moved: its entry no longer matches it
        List<SubmoduleEntry> entries = SubmoduleChange.read(parent.getLayout().getRoot(), parent);
        SubmoduleChange change = new SubmoduleChange();
        change.add(entries.get(0));
        // The new ext entry names the root of the other repository instead of its ext directory,
        // so it no longer matches the mirror at ext.
        change.add(new SubmoduleEntry(null, "ext", 7, new SubmoduleLocation(otherUrl), null, RemoteName.DEFAULT, null, "ext",
                true));
        change.apply(parent.getLayout().getRoot(), parent);
        assertEquals("[lib lib libs/lib NO_HEAD, ext ext " + otherUrl + " URL_MISMATCH]", status());

        SubmoduleConfigurator byUrl = new SubmoduleConfigurator(parent);
        // Selecting by the path ext finds the entry, and the run takes its settings from the
        // mirror found there.
        byUrl.setTargetSubmodulePath("ext");
        byUrl.setNewName("external");
        byUrl.run(ProgressMonitor.DEFAULT);
        // Index 1 is the ext entry, second in the order the entries were written.
        SubmoduleEntry ext = SubmoduleChange.read(parent.getLayout().getRoot(), parent).get(1);
        // the remote, layout and main branch come from the submodule's mirror
        assertEquals("external ext -1 svn trunk true", ext.getLabel() + " " + ext.getPath() + " "
                + ext.getRevision() + " " + ext.getRemoteName() + " " + ext.getMainBranch().getPath() + " "
                + BranchLayout.STANDARD.equals(ext.getBranches()));

        SubmoduleConfigurator byPath = new SubmoduleConfigurator(parent);
        byPath.setTargetSubmodulePath("lib");
        // With the path lib and the name external both set, only the entry named external is
        // renamed, and lib stays as it was.
        byPath.setTargetName("external");
        byPath.setNewName("extern");
        byPath.run(ProgressMonitor.DEFAULT);
        assertEquals("[lib lib libs/lib NO_HEAD, extern ext " + otherUrl + " URL_MISMATCH]", status());
        parent.close();
    }

    @Test
    public void refusesDuplicatesAndUninitializedSubmodules() throws Exception {
        add("lib");
        try {
            // The second add reuses both the name and the path lib.
            add("lib");
            fail();
        } catch (RepositoryException e) {
            assertEquals("Cannot create an svn submodule : a submodule with such name or path already exists",
                    e.getMessage());
        }
        List<SubmoduleEntry> entries = SubmoduleChange.read(parent.getLayout().getRoot(), parent);
        SubmoduleChange change = new SubmoduleChange();
        change.add(entries.get(0));
        // No mirror exists at gone, so the entry stays uninitialized.
        change.add(new SubmoduleEntry(null, "gone", -1, new SubmoduleLocation(otherUrl), null, RemoteName.DEFAULT, null,
                "gone", false));
        change.apply(parent.getLayout().getRoot(), parent);
        SubmoduleConfigurator configurator = new SubmoduleConfigurator(parent);
        configurator.setTargetName("gone");
        configurator.setNewName("back");
        try {
            configurator.run(ProgressMonitor.DEFAULT);
            fail();
        } catch (RepositoryException e) {
            assertEquals("Cannot update svn submodule \"gone\": it is not initialized", e.getMessage());
        }
        // The failed run leaves the gone entry as it was written.
        assertEquals("[lib lib libs/lib NO_HEAD, gone gone " + otherUrl + " NOT_INITIALIZED]", status());
        parent.close();
    }

    @Test
    public void reconfiguresFromTheSvnBranchTheSubmoduleMirrorHasCheckedOut() throws Exception {
        SvnCommits svn = new SvnCommits(tmp.newFolder("svn3"));
        svn.mkdir("trunk");
        // The revision that adds a.txt is the head the entry is expected to take later.
        long head = svn.file("trunk/a.txt", "a");
        SvnLocation url = SvnLocation.fromUrl(svn.url);
        SubmoduleChange change = new SubmoduleChange();
        change.add(new SubmoduleEntry(null, "sub", -1, new SubmoduleLocation(url), BranchLayout.STANDARD.getTrunk(),
                RemoteName.DEFAULT, BranchLayout.STANDARD, "sub", true));
        change.apply(parent.getLayout().getRoot(), parent);
        // Init and update create and fill the sub mirror, which checks out trunk of url.
        new SubmoduleInitTask(parent).run(ProgressMonitor.DEFAULT);
        new SubmoduleUpdateOperation(parent, new GitSvnBridge((String) null), LocationMapper.DEFAULT, true, false)
                .run(ProgressMonitor.DEFAULT);
        // a second remote, and an entry that names another location
        GitSvnBridge2 sub = parent.withDirectory(new File(parent.getLayout().getWorkTree(), "sub"));
        // A second remote, other, is added to the sub mirror while trunk of url stays checked out.
        sub.initialize(SvnRemoteConfig.create(otherUrl, new RemoteName("other"),
                new BranchLayout(new BranchPattern("trunk:refs/remotes/other/trunk"), null, null), false), false,
                false, null, AutoCrlfSetting.DEFAULT);
        sub.close();
        change = new SubmoduleChange();
        // The entry now names otherUrl, which the sub mirror does not have checked out.
        change.add(new SubmoduleEntry(null, "sub", -1, new SubmoduleLocation(otherUrl), BranchLayout.STANDARD.getTrunk(),
                RemoteName.DEFAULT, BranchLayout.STANDARD, "sub", true));
        change.apply(parent.getLayout().getRoot(), parent);

        SubmoduleConfigurator configurator = new SubmoduleConfigurator(parent);
        configurator.setTargetName("sub");
        // With only a target name set, the entry is rewritten from the branch the mirror has
        // checked out: its location returns to url and its revision becomes head.
        configurator.run(ProgressMonitor.DEFAULT);
        assertEquals("[sub sub " + url + " OK]", status());
        assertEquals(head, SubmoduleChange.read(parent.getLayout().getRoot(), parent).get(0).getRevision());
        // a submodule in order takes a new name as it is
        configurator.setTargetName("sub");
        configurator.setNewName("main");
        configurator.run(ProgressMonitor.DEFAULT);
        assertEquals("[main sub " + url + " OK]", status());
        parent.close();
    }

    /**
     * Adds an entry whose name and path are both the given path, using a path-based layout.
     */
    private void add(String path) {
        SubmoduleConfigurator configurator = new SubmoduleConfigurator(parent);
        configurator.setUsePathLayout(true);
        configurator.setNewName(path);
        configurator.setNewPath(path);
        configurator.run(ProgressMonitor.DEFAULT);
    }

    /**
     * Runs a full status check and formats each submodule as label, path, location and status,
     * joined by commas.
     */
    private String status() {
        SubmoduleStatusChecker checker = new SubmoduleStatusChecker(parent);
        checker.setFullCheck(true);
        checker.run(ProgressMonitor.DEFAULT);
        StringBuilder b = new StringBuilder();
        for (CheckedSubmodule c : checker.getSubmodules()) {
            SubmoduleEntry e = c.getEntry();
            b.append(b.length() == 0 ? "" : ", ").append(e.getLabel()).append(' ').append(e.getPath()).append(' ')
                    .append(e.getSvnLocation()).append(' ').append(c.getStatus());
        }
        return "[" + b + "]";
    }

    /**
     * Opens a mirror in dir and initializes it for url with the standard layout under the default
     * remote. The caller has to close it.
     */
    static GitSvnBridge2 mirror(File dir, SvnLocation url) {
        GitSvnBridge2 bridge = GitSvnBridge2.openRepository(dir, CredentialProvider.DEFAULT, OptionsSource.DEFAULT);
        bridge.initialize(SvnRemoteConfig.create(url, RemoteName.DEFAULT, BranchLayout.STANDARD, false), false,
                false, null, AutoCrlfSetting.DEFAULT);
        return bridge;
    }
}
