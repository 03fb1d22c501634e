package app.svn.branch;

import app.backup.sync.CredentialProvider;
import app.backup.sync.FilePath;
import app.backup.sync.OptionsSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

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
        FilePath blob = ctx.writeBlob(data);

        assertEquals("6f5902ac237024bdd0c176cb93063dc4", Md5Util.computeMd5(ctx, blob));

        // In-memory content is hashed itself and rewound for the next reader.
        ByteArrayInputStream content = new ByteArrayInputStream("other".getBytes(StandardCharsets.UTF_8));
        assertEquals("795f3202b17cb6bc3d4b771d8c6c9eaf", Md5Util.computeMd5OrReuse(ctx, blob, content));
        assertEquals('o', content.read());
    }
}
