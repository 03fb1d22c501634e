/*
 * Builds local Subversion repositories for tests and commits to them through SVNKit's commit
 * editor. The one-step helpers mkdir, file, copy and delete each open the parent directories of a
 * path and act on its last part. They then close those directories and the root, giving the new
 * revision. The editor helpers let a test put several changes into one revision: it calls start,
 * then the open, dir, copy, file, edit, exec, ignore and delete helpers, then close for every
 * directory it opened or added, and finally end.
 */
package app.backup.sync;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.io.diff.SVNDeltaGenerator;

/**
 * A Subversion repository made with SVNKit and changed by author alice, one path per revision or through a commit
 * editor.
 */
class SvnCommits {
    final SVNURL url;
    private final SVNRepository repo;

    static {
        FSRepositoryFactory.setup();
    }

    SvnCommits(File dir) throws Exception {
        this(SVNRepositoryFactory.createLocalRepository(dir, true, false));
    }

    /** A repository that exists already. */
    SvnCommits(SVNURL url) throws Exception {
        this.url = url;
        repo = SVNRepositoryFactory.create(url);
        // The user name alice with an empty password is the author recorded on each commit.
        repo.setAuthenticationManager(BasicAuthenticationManager.newInstance("alice", new char[0]));
    }

    long mkdir(String path) throws Exception {
        return change(path, null, null, -1, false);
    }

    long file(String path, String content) throws Exception {
        return change(path, content, null, -1, false);
    }

    long copy(String path, String from, long rev) throws Exception {
        return change(path, null, from, rev, false);
    }

    long delete(String path) throws Exception {
        return change(path, null, null, -1, true);
    }

    /**
     * For proj/trunk/a.txt, parts has 3 elements: proj and proj/trunk are opened, a.txt is added,
     * two directories are closed, and then end closes the root.
     */
    private long change(String path, String content, String from, long rev, boolean delete) throws Exception {
        ISVNEditor e = start("change " + path);
        String[] parts = path.split("/");
        String dir = "";
        for (int i = 0; i < parts.length - 1; i++) {
            dir = dir.isEmpty() ? parts[i] : dir + "/" + parts[i];
            // Parent directories are opened, not added, so they must already exist.
            open(e, dir);
        }
        if (delete) {
            delete(e, path);
        } else if (content == null) {
            // The source path of a copy is made absolute by a leading slash, and rev is the
            // revision it is copied from. A plain mkdir passes null and -1.
            e.addDir(path, from == null ? null : "/" + from, rev);
            // The added directory itself has to be closed before its parents.
            close(e, 1);
        } else {
            file(e, path, content);
        }
        close(e, parts.length - 1);
        return end(e);
    }

    ISVNEditor start(String message) throws Exception {
        ISVNEditor e = repo.getCommitEditor(message, null);
        // Opens the root at -1, the head revision. Every later path is relative to the root.
        e.openRoot(-1);
        return e;
    }

    SvnCommits dir(ISVNEditor e, String path) throws Exception {
        e.addDir(path, null, -1);
        return this;
    }

    SvnCommits open(ISVNEditor e, String path) throws Exception {
        e.openDir(path, -1);
        return this;
    }

    SvnCommits copy(ISVNEditor e, String path, String from, long rev) throws Exception {
        // Unlike change, the added copy is left open, and the caller must close it.
        e.addDir(path, "/" + from, rev);
        return this;
    }

    SvnCommits ignore(ISVNEditor e, String patterns) throws Exception {
        e.changeDirProperty("svn:ignore", SVNPropertyValue.create(patterns));
        return this;
    }

    SvnCommits file(ISVNEditor e, String path, String content) throws Exception {
        e.addFile(path, null, -1);
        return text(e, path, content);
    }

    SvnCommits edit(ISVNEditor e, String path, String content) throws Exception {
        e.openFile(path, -1);
        return text(e, path, content);
    }

    SvnCommits exec(ISVNEditor e, String path) throws Exception {
        e.openFile(path, -1);
        // svn:executable is set to an asterisk on a file that already exists, without changing its
        // text.
        e.changeFileProperty(path, "svn:executable", SVNPropertyValue.create("*"));
        e.closeFile(path, null);
        return this;
    }

    SvnCommits delete(ISVNEditor e, String path) throws Exception {
        e.deleteEntry(path, -1);
        return this;
    }

    private SvnCommits text(ISVNEditor e, String path, String content) throws Exception {
        // A null base checksum sends the content as full text and not as a change to an earlier
        // text.
        e.applyTextDelta(path, null);
        // With its last argument true, sendDelta returns the MD5 checksum of the content, which
        // closeFile passes on for verification.
        String checksum = new SVNDeltaGenerator().sendDelta(path,
                new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), e, true);
        e.closeFile(path, checksum);
        return this;
    }

    SvnCommits close(ISVNEditor e, int dirs) throws Exception {
        for (int i = 0; i < dirs; i++) {
            e.closeDir();
        }
        return this;
    }

    /** Closes the root and commits; gives the new revision. */
    long end(ISVNEditor e) throws Exception {
        // Only the root is closed here, so any directory the caller opened must already be closed.
        e.closeDir();
        return e.closeEdit().getNewRevision();
    }
}
