package app.backup.sync;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.io.diff.SVNDeltaGenerator;

/**
 * A Subversion repository made with SVNKit, changed one path per revision.
 */
class SvnCommits {
    final SVNURL url;
    private final SVNRepository repo;

    SvnCommits(File dir) throws Exception {
        FSRepositoryFactory.setup();
        url = SVNRepositoryFactory.createLocalRepository(dir, true, false);
        repo = SVNRepositoryFactory.create(url);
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

    private long change(String path, String content, String from, long rev, boolean delete) throws Exception {
        ISVNEditor e = repo.getCommitEditor("change " + path, null);
        e.openRoot(-1);
        String[] parts = path.split("/");
        String dir = "";
        for (int i = 0; i < parts.length - 1; i++) {
            dir = dir.isEmpty() ? parts[i] : dir + "/" + parts[i];
            e.openDir(dir, -1);
        }
        if (delete) {
            e.deleteEntry(path, -1);
        } else if (content == null) {
            e.addDir(path, from == null ? null : "/" + from, rev);
            e.closeDir();
        } else {
            e.addFile(path, null, -1);
            e.applyTextDelta(path, null);
            String checksum = new SVNDeltaGenerator().sendDelta(path,
                    new ByteArrayInputStream(content.getBytes("UTF-8")), e, true);
            e.closeFile(path, checksum);
        }
        for (int i = 0; i < parts.length; i++) {
            e.closeDir();
        }
        return e.closeEdit().getNewRevision();
    }
}
