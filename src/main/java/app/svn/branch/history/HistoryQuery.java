package app.svn.branch.history;

import java.util.ArrayList;
import java.util.List;

import mailmap.PersonMapper;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;

import app.backup.sync.SvnLocation;
import app.backup.sync.SvnLocationAtRevision;
import app.svn.branch.LogRevision;
import app.svn.branch.SvnSessionCache;

/**
 * The svn log of a location between two revisions, each entry with its changed paths made
 * relative to basePath, the location's path below the repository root.
 */
public class HistoryQuery {
    private final List<LogRevision> entries = new ArrayList<>();

    /**
     * A negative endRevision reads up to headRevision, or to the location's revision when
     * headRevision is negative too, or to the latest revision when that is negative as well. A
     * limit of 0 reads every entry.
     */
    public HistoryQuery(SvnSessionCache cache, long startRevision, long endRevision, SvnLocationAtRevision location,
                        SvnLocation rootUrl, String uuid, String basePath, long limit, long headRevision,
                        PersonMapper mapper) throws SVNException {
        SVNRepository session = cache.openRepository(location.getLocationUrl(), true);
        long end = endRevision >= 0 ? endRevision
                : headRevision >= 0 ? headRevision
                : location.getPegRevision() >= 0 ? location.getPegRevision() : session.getLatestRevision();
        session.log(new String[] {""}, startRevision, end, true, false, limit, false, null,
                logEntry -> entries.add(new LogRevision(logEntry, basePath, rootUrl, uuid, null, mapper)));
    }

    public HistoryCursor open() {
        return new HistoryCursor(entries);
    }
}
