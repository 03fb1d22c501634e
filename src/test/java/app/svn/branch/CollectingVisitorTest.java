/*
 * Checks that object-id collection over a repository made with the machine's git returns the
 * commit, its root tree and the entries of that tree. Each one is wrapped as a GitObjectId.
 */
package app.svn.branch;

import app.backup.sync.CredentialProvider;
import app.backup.sync.GitObjectId;
import app.backup.sync.OptionsSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Collection;

import org.eclipse.jgit.lib.ObjectId;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static app.svn.branch.GitSvnBridgeTest.git;
import static org.junit.Assert.assertTrue;

public class CollectingVisitorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void objectIdsOfTheRootTreeEntriesAreCollected() throws Exception {
        File dir = tmp.newFolder("repo");
        git(dir, "init", "-q");
        // A file and a subdirectory at the root give one blob entry and one tree entry.
        new File(dir, "d").mkdir();
        Files.write(new File(dir, "a").toPath(), "a".getBytes());
        Files.write(new File(dir, "d/x").toPath(), "x".getBytes());
        git(dir, "add", ".");
        git(dir, "-c", "user.name=T", "-c", "user.email=t@t", "commit", "-q", "-m", "m");

        Collection<GitObjectId> ids = CommitUtils.collectAllObjectIds(
                GitSvnBridge2.openRepository(dir, CredentialProvider.DEFAULT, OptionsSource.DEFAULT));

        // The commit, its root tree, blob a and tree d must all be present, each found by the id
        // that git rev-parse prints.
        for (String object : new String[] {"HEAD", "HEAD^{tree}", "HEAD:a", "HEAD:d"}) {
            assertTrue(object, ids.contains(GitObjectId.of(ObjectId.fromString(git(dir, "rev-parse", object)))));
        }
        // Each element must be the wrapper type, not a bare JGit id that would fail the contains
        // check above.
        for (Object id : ids) {
            assertTrue(String.valueOf(id), id instanceof GitObjectId);
        }
    }
}
