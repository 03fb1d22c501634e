/*
 * Checks SubmoduleUpdateOperation on a parent mirror with submodule entries that follow local
 * Subversion repositories. Only initialized entries are fetched and checked out at the head
 * revision. Uninitialized ones are only reported. Nested submodules are updated only when the
 * operation is recursive. A submodule whose entry names another URL for the same repository is
 * relocated before it is updated.
 */
package app.backup.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.svn.branch.BranchLayout;
import app.svn.branch.GitSvnBridge;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.SubmoduleLocation;
import app.svn.branch.SvnId;
import app.svn.branch.SubmoduleChange;
import app.svn.branch.SvnRemoteConfig;

public class SubmoduleUpdateOperationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final SyncHandler handler = new GitSvnBridge((String) null);

    @Test
    public void fetchesAndChecksOutInitializedSubmodulesOnly() throws Exception {
        SvnCommits svn = DetachedFetchTaskTest.standard(tmp.newFolder("svn"));
        GitSvnBridge2 parent = parent();
        SvnCommits inner = DetachedFetchTaskTest.standard(tmp.newFolder("svn-inner"));
        File modules = tmp.newFolder("modules");
        // The submodules file is first written into a scratch directory, naming inner, so its text
        // can be committed into the lib repository.
        entries(parent, modules, SvnLocation.fromUrl(inner.url), "inner");
        // Committing that file into trunk gives lib's checkout a submodule of its own.
        svn.file("trunk/" + SubmoduleChange.FILE_NAME, read(modules, SubmoduleChange.FILE_NAME));
        long head = svn.file("trunk/b.txt", "hello\n");
        // The parent first lists lib only, so init sets up lib alone.
        entries(parent, SvnLocation.fromUrl(svn.url));
        new SubmoduleInitTask(parent).run(ProgressMonitor.DEFAULT);
        // gone is added after init, so it stays uninitialized.
        entries(parent, SvnLocation.fromUrl(svn.url), "gone");

        SubmoduleUpdateOperation update = new SubmoduleUpdateOperation(parent, handler, LocationMapper.DEFAULT, true,
                false);
        // The relocation AutoCrlf setting is null here; the relocation test sets a value.
        update.setRelocationAutoCrlf(null);
        update.run(ProgressMonitor.DEFAULT);

        assertTrue(update.isModified());
        assertEquals(head, checkedOutRevision(parent));
        assertEquals("hello\n", read(parent, "lib/b.txt"));
        // the uninitialized one is only reported
        assertFalse(new File(parent.getLayout().getWorkTree(), "gone").exists());

        // lib holds a submodule of its own, updated only by a recursive update
        GitSvnBridge2 lib = parent.withDirectory(new File(parent.getLayout().getWorkTree(), "lib"));
        new SubmoduleInitTask(lib).run(ProgressMonitor.DEFAULT);
        lib.close();
        // lib is now in status OK: a new svn revision is fetched and checked out
        head = svn.file("trunk/c.txt", "again\n");
        update = new SubmoduleUpdateOperation(parent, handler, LocationMapper.DEFAULT, true, false);
        update.setRelocationAutoCrlf(null);
        update.run(ProgressMonitor.DEFAULT);
        assertTrue(update.isModified());
        assertEquals(head, checkedOutRevision(parent));
        assertEquals("again\n", read(parent, "lib/c.txt"));
        // Without recursion, lib's own inner submodule is not checked out.
        assertFalse(new File(parent.getLayout().getWorkTree(), "lib/inner/a.txt").exists());
        // The same operation object is run again, now recursive.
        update.setRecursive(true);
        update.run(ProgressMonitor.DEFAULT);
        // "one\n" is the content that DetachedFetchTaskTest.standard gives a.txt in the inner
        // repository.
        assertEquals("one\n", read(parent, "lib/inner/a.txt"));
        parent.close();
    }

    @Test
    public void relocatesSubmoduleToItsEntryLocationBeforeUpdate() throws Exception {
        SvnCommits svn = DetachedFetchTaskTest.standard(tmp.newFolder("svn"));
        GitSvnBridge2 parent = parent();
        entries(parent, SvnLocation.fromUrl(svn.url));
        new SubmoduleInitTask(parent).run(ProgressMonitor.DEFAULT);
        // the same svn repository under another URL
        SvnLocation movedUrl = SvnLocation.parse("file://localhost" + svn.url.getURIEncodedPath());
        entries(parent, movedUrl);

        SubmoduleUpdateOperation update = new SubmoduleUpdateOperation(parent, handler, LocationMapper.DEFAULT, true,
                false);
        update.setRelocationAutoCrlf(AutoCrlfSetting.DEFAULT);
        update.run(ProgressMonitor.DEFAULT);

        GitSvnBridge2 lib = parent.withDirectory(new File(parent.getLayout().getWorkTree(), "lib"));
        // The root URL of lib's default remote now equals the new entry URL.
        assertEquals(movedUrl, lib.getRemoteConfig().getRemote(RemoteName.DEFAULT).getRootUrl());
        lib.close();
        assertEquals("one\n", read(parent, "lib/a.txt"));
        parent.close();
    }

    private GitSvnBridge2 parent() throws Exception {
        // The parent mirror follows an empty repository of its own; only its submodule entries
        // matter.
        SvnLocation url = SvnLocation.fromUrl(new SvnCommits(tmp.newFolder("svn-parent")).url);
        return SubmoduleConfiguratorTest.mirror(tmp.newFolder("parent"), url);
    }

    /** Writes the submodules file: "lib" following url, and mirrors without repository at the other paths. */
    private static void entries(GitSvnBridge2 parent, SvnLocation url, String... missing) {
        entries(parent, parent.getLayout().getRoot(), url, "lib", missing);
    }

    /**
     * Writes the submodules file under root: path1 first and then each missing path, all following
     * url's standard trunk under the default remote, with the path also used as the name.
     */
    private static void entries(GitSvnBridge2 parent, File root, SvnLocation url, String path1, String... missing) {
        SubmoduleChange change = new SubmoduleChange();
        change.add(new app.svn.branch.SubmoduleEntry(null, path1, -1, new SubmoduleLocation(url),
                BranchLayout.STANDARD.getTrunk(), RemoteName.DEFAULT, BranchLayout.STANDARD, path1, true));
        for (String path : missing) {
            change.add(new app.svn.branch.SubmoduleEntry(null, path, -1, new SubmoduleLocation(url),
                    BranchLayout.STANDARD.getTrunk(), RemoteName.DEFAULT, BranchLayout.STANDARD, path, true));
        }
        change.apply(root, parent);
    }

    private static long checkedOutRevision(GitSvnBridge2 parent) {
        GitSvnBridge2 lib = parent.withDirectory(new File(parent.getLayout().getWorkTree(), "lib"));
        try {
            // Loads the Subversion metadata of the commit at lib's HEAD, so the result is the
            // revision that is checked out.
            SvnId svn = lib.getMetadataStore().loadMetadata(lib.findObject(RefName.HEAD_REF));
            return svn.getRevision();
        } finally {
            // lib is a separate mirror handle, closed even when the lookup throws.
            lib.close();
        }
    }

    private static String read(GitSvnBridge2 parent, String path) throws Exception {
        return read(parent.getLayout().getWorkTree(), path);
    }

    private static String read(File dir, String path) throws Exception {
        return new String(Files.readAllBytes(new File(dir, path).toPath()), StandardCharsets.UTF_8);
    }
}
