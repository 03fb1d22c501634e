package app.backup.sync;

import app.svn.branch.PathEntryMap;

import java.util.List;

/**
 * One batch of log entries a GluedFetcher replays in one update: whether it may send copy
 * sources, its last revision, its changed paths and the revisions with unresolved copies.
 */
class BatchResult {
    boolean changed;
    long revision;
    PathEntryMap entries;
    RevisionRange revisionRange;

    BatchResult(GluedFetcher fetcher, boolean changed, long revision, PathEntryMap entries, List logEntries, RevisionRange revisionRange) {
        this.changed = changed;
        this.revision = revision;
        this.entries = entries;
        this.revisionRange = revisionRange;
    }

    /**
     * Forgets the batch after a failed replay: nothing of it counts as applied, and a retry reads
     * its log entries again from the last recorded revision.
     */
    void rollback() {
        entries = new PathEntryMap();
        changed = false;
    }
}
