/*
 * Starts a real svnserve on a loopback port that serves a password-protected repository, then
 * opens sessions through SvnSessionCache.forProvider with a recording CredentialProvider. The
 * tests check the order of credential requests, acknowledgements and root reports. startServer
 * runs before each test and skips it when svnserve cannot be run. stopServer ends the process
 * afterwards, and each Provider keeps its own event list for the test that created it.
 */
package app.svn.branch;

import app.backup.sync.SvnLocation;
import app.backup.sync.CredentialProvider;
import app.backup.sync.SshCredential;
import app.backup.sync.SslCredential;
import app.backup.sync.UsernameCredential;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Sessions of SvnSessionCache on an svnserve that requires a user and password.
 */
public class SvnAuthManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Process server;
    private SvnLocation url;

    @Before
    public void startServer() throws Exception {
        // A failed assumption marks the test as skipped rather than failed on machines without
        // svnserve.
        Assume.assumeTrue("svnserve is not installed", hasSvnserve());
        File root = tmp.newFolder("svn");
        File repo = new File(root, "repo");
        // The new repository is empty at revision 0, which is why a successful login reads 0 as
        // the latest revision.
        SVNRepositoryFactory.createLocalRepository(repo, true, false);
        // Makes sure conf exists before the two configuration files are written into it.
        new File(repo, "conf").mkdirs();
        // With anonymous access set to none, every request needs a login. password-db is read
        // relative to the conf directory, and the realm name is what the provider receives.
        write(new File(repo, "conf/svnserve.conf"),
                "[general]\nanon-access = none\nauth-access = write\npassword-db = passwd\nrealm = test\n");
        // alice with password secret is the only account, so Provider("secret") is accepted and
        // Provider("wrong") is refused.
        write(new File(repo, "conf/passwd"), "[users]\nalice = secret\n");
        int port;
        // Binding port 0 lets the system pick a free port, and the socket is closed again so
        // svnserve can bind that port itself.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // --foreground keeps svnserve as this child process so destroy() stops it. -r serves root,
        // so the URL path /repo maps to the repo folder.
        server = new ProcessBuilder("svnserve", "-d", "--foreground", "--listen-host", "127.0.0.1",
                "--listen-port", String.valueOf(port), "-r", root.getPath()).redirectErrorStream(true).start();
        // Polls every 100 ms for up to 100 tries, about ten seconds, and fails at once if the
        // process has already exited.
        for (int i = 0; ; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                break;
            } catch (java.io.IOException e) {
                assertTrue("svnserve did not start", i < 100 && server.isAlive());
                Thread.sleep(100);
            }
        }
        url = SvnLocation.parse("svn://127.0.0.1:" + port + "/repo");
    }

    @After
    public void stopServer() throws Exception {
        // server stays null when startServer was skipped before launching, and @After still runs
        // in that case.
        if (server != null) {
            server.destroy();
            // Waiting for exit ensures svnserve no longer uses the repository before the temporary
            // folder is deleted.
            server.waitFor();
        }
    }

    @Test
    public void sessionLogsInWithTheProvidersCredential() throws Exception {
        Provider provider = new Provider("secret");
        SVNRepository session = SvnSessionCache.forProvider(provider).openRepository(url, false);
        try {
            assertEquals(0, session.getLatestRevision());
        } finally {
            session.closeSession();
        }
        // Expected sequence: one request for alice, then an acknowledgement whose error is null,
        // which the concatenation prints as "null".
        assertEquals("ask alice", provider.events.get(0));
        assertEquals("ack null", provider.events.get(1));
        // The accepted login reports the repository root once.
        assertTrue(provider.events.toString(), provider.events.contains("root " + url));
    }

    @Test
    public void wrongPasswordIsReportedToTheProviderThenCancelled() throws Exception {
        Provider provider = new Provider("wrong");
        SVNRepository session = SvnSessionCache.forProvider(provider).openRepository(url, false);
        try {
            // The first login is refused; the provider then returns null on the retry, and the
            // call ends in a cancel.
            session.getLatestRevision();
            fail();
        } catch (SVNCancelException expected) {
            // The provider offers nothing on the retry, and SvnAuthManager cancels.
        } finally {
            session.closeSession();
        }
        assertEquals("ask alice", provider.events.get(0));
        // The provider is told of the refusal with the server's message.
        assertEquals("ack svn: E170001: Password incorrect", provider.events.get(1));
        // No root is reported because no login was ever accepted.
        assertTrue(provider.events.toString(), !provider.events.toString().contains("root"));
    }

    /**
     * Any exception, such as the executable not being found, and any non-zero exit code both count
     * as not installed.
     */
    private static boolean hasSvnserve() {
        try {
            return new ProcessBuilder("svnserve", "--version").start().waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Offers alice's login on a first request and nothing on a retry; records what it is told. */
    private static class Provider implements CredentialProvider {
        /**
         * Entries are appended in call order, so tests can check positions as well as contents.
         */
        final List<String> events = new ArrayList<String>();
        private final String password;

        Provider(String password) {
            this.password = password;
        }

        public SimpleCredential getSimpleCredential(SvnLocation url, String realm, boolean first) {
            // A retry returns null without recording anything, so each test sees at most one "ask
            // alice".
            if (!first) {
                return null;
            }
            events.add("ask alice");
            return new SimpleCredential("alice", password);
        }

        /**
         * error is null for an accepted credential and the server's message for a refused one.
         */
        public void acknowledgeSimpleCredential(SvnLocation url, String realm, SimpleCredential c, String error) {
            events.add("ack " + error);
        }

        public void setRepositoryRoot(SvnLocation url, String realm, SvnLocation root) {
            events.add("root " + root);
        }

        /**
         * These tests only use the password login, so every other credential kind is declined and
         * its acknowledgement is ignored.
         */
        public SshCredential getSshCredential(SvnLocation url, String realm, boolean first) {
            return null;
        }

        public UsernameCredential getUsernameCredential(SvnLocation url, boolean first) {
            return null;
        }

        public SslCredential getSslCredential(SvnLocation url, String realm, boolean first) {
            return null;
        }

        public void acknowledgeSshCredential(SvnLocation url, String realm, SshCredential c, String error) {
        }

        public void acknowledgeUsernameCredential(SvnLocation url, UsernameCredential c, String error) {
        }

        public void acknowledgeSslCredential(SvnLocation url, String realm, SslCredential c, String error) {
        }
    }
}
