/*
 * Checks that a checkout operation for trunk at revision 4 fetches the mirror only up to that
 * revision and then checks out a local branch. HEAD must end on refs/heads/trunk, whose metadata
 * records revision 4 and which tracks the default remote. The work tree must hold a.txt but not
 * b.txt.
 */
package app.backup.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.eclipse.jgit.lib.Constants;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.svn.branch.GitSvnBridge;
import app.svn.branch.GitSvnBridge2;

public class CheckoutOperationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fetchesTheBranchUpToTheRevisionThenChecksItOut() throws Exception {
        SvnCommits svn = DetachedFetchTaskTest.standard(tmp.newFolder("svn"));
        // b.txt is committed at r5, after the requested revision, so its absence from the work
        // tree shows that the fetch stopped at r4.
        svn.file("trunk/b.txt", "two\n");
        GitSvnBridge2 bridge = DetachedFetchTaskTest.mirror(tmp.newFolder("git"), svn.url);

        new CheckoutOperation(bridge, RemoteName.ALL, DetachedFetchTaskTest.TRUNK, 4, false,
                new GitSvnBridge((String) null)).run(ProgressMonitor.DEFAULT);

        RefName local = RefName.of("refs/heads/trunk");
        assertEquals(local.getName(), bridge.getRepository().getRef(Constants.HEAD).getTarget().getName());
        assertEquals(4, bridge.getMetadataStore().loadMetadata(bridge.findObject(local)).getRevision());
        assertEquals(RemoteName.DEFAULT, bridge.getTrackedRemote(local));
        assertTrue(new File(bridge.getLayout().getWorkTree(), "a.txt").isFile());
        assertFalse(new File(bridge.getLayout().getWorkTree(), "b.txt").exists());
        // After the operation, DetachedFetchTask must report the default remote as backup-tracked.
        assertTrue(DetachedFetchTask.isBackupRemoteTracked(bridge, RemoteName.DEFAULT));
        bridge.close();
    }
}
