/*
 * Each call to getIterator reads the remote's svn log for the range into a list and hands it to a
 * fresh LogIterator. Every entry becomes a LogRevision built from the remote's base path,
 * effective URL, uuid and branch config. An svn failure comes out as a RepositoryException.
 */
package app.svn.branch.log;

import app.process.errors.RepositoryException;
import app.svn.branch.SvnRemote;
import app.svn.branch.LogRevision;

import java.util.ArrayList;
import java.util.List;

import mailmap.PersonMapper;

import org.tmatesoft.svn.core.SVNException;

/**
 * The svn log of a remote between two revisions, read with changed paths when iterated.
 */
public class LogRange {
    private final SvnRemote root;
    private final long from;
    private final long to;
    private final PersonMapper mapper;

    public LogRange(SvnRemote root, long from, long to, PersonMapper mapper) {
        this.root = root;
        this.from = from;
        this.to = to;
        this.mapper = mapper;
    }

    public LogIterator getIterator() {
        List<LogRevision> entries = new ArrayList<>();
        // With from after to, say 10 to 9, no log is read and the iterator is empty.
        if (from > to) {
            return new LogIterator(entries);
        }
        String basePath = root.getBasePath();
        String uuid = root.getEffectiveUuid();
        try {
            // A limit of 0 reads every entry with changed paths, and the handler fills entries
            // before the iterator is built.
            root.getRepository().log(new String[] {""}, from, to, true, false, 0, false, null,
                logEntry -> entries.add(new LogRevision(logEntry, basePath, root.getSvnRemoteConfig().getEffectiveUrl(), uuid,
                    root.getSvnRemoteConfig().getBranchConfig(), mapper)));
        } catch (SVNException e) {
            throw RepositoryException.wrap(e);
        }
        return new LogIterator(entries);
    }
}
