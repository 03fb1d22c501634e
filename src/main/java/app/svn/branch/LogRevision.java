package app.svn.branch;

import app.backup.sync.SvnLocation;

import java.util.Date;
import java.util.Iterator;

import mailmap.PersonMapper;

import org.eclipse.jgit.lib.PersonIdent;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;

/**
 * One svn revision as the fetch sees it: author, date and message, and its changed paths relative
 * to the remote's root.
 */
public class LogRevision {
    private final SVNLogEntry logEntry;
    private final PathEntryMap changes;
    private final PersonMapper mapper;
    private final String uuid;
    private final boolean unresolvedCopy;

    /**
     * basePath is the remote's root below the repository root, rootUrl the remote's URL.
     */
    public LogRevision(SVNLogEntry logEntry, String basePath, SvnLocation rootUrl, String uuid, BranchLayout layout, PersonMapper mapper) {
        this.logEntry = logEntry;
        this.mapper = mapper;
        this.uuid = uuid;
        this.changes = new PathEntryMap(layout, rootUrl);
        boolean unresolved = false;
        for (Iterator it = logEntry.getChangedPaths().values().iterator(); it.hasNext(); ) {
            SVNLogEntryPath changed = (SVNLogEntryPath) it.next();
            String path = PathUtils.stripLeadingSlash(changed.getPath());
            boolean relevant = PathUtils.isNested(path, basePath, true);
            String copyFrom = changed.getCopyPath() == null ? null : PathUtils.stripLeadingSlash(changed.getCopyPath());
            boolean copyInLayout = copyFrom != null && PathUtils.isNested(copyFrom, basePath, true);
            if (relevant) {
                path = PathUtils.relativize(basePath, path);
            }
            if (copyInLayout) {
                copyFrom = PathUtils.relativize(basePath, copyFrom);
            } else if (relevant && copyFrom != null) {
                // copied from outside the remote: the source cannot be found in the mirror
                unresolved = true;
            }
            changes.put(new PathEntry(path, changed.getType(), copyFrom, changed.getCopyRevision(), relevant, copyInLayout));
        }
        changes.resolveCopies();
        this.unresolvedCopy = unresolved;
    }

    public long getRevision() {
        return logEntry.getRevision();
    }

    public PersonIdent getAuthor() {
        Date date = logEntry.getDate() == null ? new Date(0) : logEntry.getDate();
        return mapper.resolve(logEntry.getAuthor(), uuid, date);
    }

    public String getMessage() {
        return logEntry.getMessage() == null ? "" : logEntry.getMessage();
    }

    /** The uuid of the svn repository, recorded with each fetched commit. */
    public String getUuid() {
        return uuid;
    }

    public boolean hasUnresolvedCopy() {
        return unresolvedCopy;
    }

    public PathEntryMap getChangedEntries() {
        return changes;
    }
}
