/*
 * Gathers svn log entries into a list the caller owns, keeping the order the log call delivers
 * them in.
 */
package app.backup.sync;

import java.util.List;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNLogEntry;

/**
 * Collects the svn log entries a GluedFetcher asks for.
 */
class LogEntryCollector implements ISVNLogEntryHandler {
    private final List entries;

    LogEntryCollector(GluedFetcher fetcher, List entries) {
        this.entries = entries;
    }

    @Override
    public void handleLogEntry(SVNLogEntry logEntry) {
        // Entries are appended unfiltered, one per call.
        entries.add(logEntry);
    }
}
