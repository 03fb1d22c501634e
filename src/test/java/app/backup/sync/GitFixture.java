/*
 * Builds a scratch git repository with the git program on the machine, so tests can set up
 * histories and check results with git itself. The constructor runs git init on master and sets a
 * local identity. open then wraps the same directory in a GitSvnBridge2 and keeps it in bridge for
 * later use. git runs one command and returns its trimmed output, and commit, files and read are
 * built on it.
 */
package app.backup.sync;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.svn.branch.GitSvnBridge;
import app.svn.branch.GitSvnBridge2;

/**
 * A work tree made with the git on the machine, and the mirror and git handler on it.
 */
class GitFixture {
    final File dir;
    /**
     * Handler built from a null string, passed by tests to the rewriter and its listener.
     */
    final GitSvnBridge handler = new GitSvnBridge((String) null);
    /**
     * Stays null until open is called.
     */
    GitSvnBridge2 bridge;

    GitFixture(File dir) throws Exception {
        this.dir = dir;
        // Naming the first branch master keeps tests independent of the machine's default branch
        // name.
        git("init", "-q", "-b", "master");
        // A repository-local identity lets git commit succeed without any global configuration.
        git("config", "user.name", "Tester");
        git("config", "user.email", "tester@example.org");
    }

    GitSvnBridge2 open() {
        bridge = GitSvnBridge2.openRepository(dir, CredentialProvider.DEFAULT, OptionsSource.DEFAULT);
        return bridge;
    }

    String git(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "git";
        System.arraycopy(args, 0, cmd, 1, args.length);
        // Stderr is merged into stdout so a single stream carries all output. It is read to the
        // end before waitFor, so the process cannot block on a full pipe.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            in.transferTo(out);
        }
        // Trimming drops the final newline, so rev-parse yields a bare id and show yields content
        // without its last newline.
        String text = out.toString(StandardCharsets.UTF_8.name()).trim();
        // git's own output is the assertion message, so a failing command shows its error text.
        assertEquals(text, 0, p.waitFor());
        return text;
    }

    /** Writes the file, commits it and gives the new commit id. */
    String commit(String path, String content) throws Exception {
        File f = new File(dir, path);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        git("add", path);
        git("commit", "-q", "-m", "change " + path);
        return git("rev-parse", "HEAD");
    }

    /** The file names of a commit's tree. */
    String files(String rev) throws Exception {
        // Lists only top-level names, without recursion, joined by spaces, for example "a.txt
        // b.txt d.txt".
        return git("ls-tree", "--name-only", rev).replace('\n', ' ');
    }

    String read(String rev, String path) throws Exception {
        return git("show", rev + ":" + path);
    }
}
