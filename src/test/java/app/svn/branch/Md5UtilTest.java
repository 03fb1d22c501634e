/*
 * Checks MD5 checksums of blobs written into a fresh repository. It covers three cases: hashing a
 * stored blob, hashing supplied in-memory content instead of the blob, and hashing a blob that
 * JGit reads as a stream. For the stream case it counts the process's open files through /proc to
 * show that the loose object file is closed afterwards.
 */
package app.svn.branch;

import app.backup.sync.CredentialProvider;
import app.backup.sync.GitObjectId;
import app.backup.sync.OptionsSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jgit.storage.file.WindowCacheConfig;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

public class Md5UtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void checksumOfABlob() throws Exception {
        File dir = tmp.newFolder("repo");
        GitSvnBridgeTest.git(dir, "init", "-q");
        GitSvnBridge2 ctx = GitSvnBridge2.openRepository(dir, CredentialProvider.DEFAULT, OptionsSource.DEFAULT);
        byte[] data = "hello world\n".getBytes(StandardCharsets.UTF_8);
        GitObjectId blob = ctx.writeBlob(data);

        // The digest is taken over the blob's content as stored.
        assertEquals("6f5902ac237024bdd0c176cb93063dc4", Md5Util.computeMd5(ctx, blob));

        // In-memory content is hashed itself and rewound for the next reader.
        ByteArrayInputStream content = new ByteArrayInputStream("other".getBytes(StandardCharsets.UTF_8));
        // The content passed in is hashed rather than the blob, which is why the digest differs
        // from the one above.
        assertEquals("795f3202b17cb6bc3d4b771d8c6c9eaf", Md5Util.computeMd5OrReuse(ctx, blob, content));
        // The first byte read again is 'o', so the stream was reset after hashing.
        assertEquals('o', content.read());
    }

    @Test
    public void closesTheStreamOfALargeBlob() throws Exception {
        File dir = tmp.newFolder("large");
        GitSvnBridgeTest.git(dir, "init", "-q");
        GitSvnBridge2 ctx = GitSvnBridge2.openRepository(dir, CredentialProvider.DEFAULT, OptionsSource.DEFAULT);
        GitObjectId blob = ctx.writeBlob("hello world\n".getBytes(StandardCharsets.UTF_8));
        // Blobs from 4 bytes up are read as a stream on the loose object file.
        WindowCacheConfig config = new WindowCacheConfig();
        config.setStreamFileThreshold(4);
        // The window cache configuration is global to JGit, so installing it affects every
        // repository in the process.
        config.install();
        try {
            assertEquals("6f5902ac237024bdd0c176cb93063dc4", Md5Util.computeMd5(ctx, blob));
        } finally {
            // Installing a default configuration in finally restores normal reading for later
            // tests, even when the assertion fails.
            new WindowCacheConfig().install();
        }
        // Zero open files under objects shows that the stream used for hashing was closed.
        assertEquals(0, openFiles(new File(dir, ".git/objects").getCanonicalPath()));
    }

    /** Files this process holds open under the given path, as /proc lists them. */
    static int openFiles(String path) throws Exception {
        File[] fds = new File("/proc/self/fd").listFiles();
        // Without a readable /proc the test is skipped rather than failed.
        Assume.assumeTrue(fds != null);
        int n = 0;
        for (File fd : fds) {
            try {
                // Each descriptor is a symbolic link to what it holds open; only targets under the
                // given path count.
                n += Files.readSymbolicLink(fd.toPath()).toString().startsWith(path) ? 1 : 0;
            } catch (Exception gone) {
                // closed while listed
            }
        }
        return n;
    }
}
