package app.svn.branch;

import app.backup.sync.GitObjectId;
import app.backup.sync.MetadataStore;
import app.backup.sync.RangeMode;
import app.backup.sync.RevisionMarker;
import app.backup.sync.RevisionRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The revisions of one branch (a ref of one svn repository uuid), read from the rev-map of the
 * mirror's MetadataStore. A branch at revision r is its commit of the latest mapped revision at or
 * below r. getCommitAt and nextRevision look up one record; the other queries read the whole
 * rev-map once.
 */
class BranchRevisionMap implements RevisionMap {
    private final MetadataStore store;
    private final String uuid;
    private final String ref;
    private TreeMap<Long, GitObjectId> revisions;

    BranchRevisionMap(MetadataStore store, String uuid, String ref) {
        this.store = store;
        this.uuid = uuid;
        this.ref = ref;
    }

    /** The rev-map is read again at the next query that needs all of it. */
    public void refresh() {
        revisions = null;
    }

    private TreeMap<Long, GitObjectId> revisions() {
        if (revisions == null) {
            revisions = new TreeMap<Long, GitObjectId>();
            RevisionRange all = new RevisionRange(0, RangeMode.INCLUDING, Long.MAX_VALUE, RangeMode.INCLUDING, Long.MAX_VALUE);
            for (Object item : store.listMappings(uuid, ref, all)) {
                RevisionMarker marker = (RevisionMarker) item;
                revisions.put(marker.getRevision(), marker.getObjectId());
            }
        }
        return revisions;
    }

    /** The first record of the range, which runs down from start when end lies below it. */
    private RevisionMarker first(long start, long end) {
        List found = store.listMappings(uuid, ref, new RevisionRange(start, RangeMode.INCLUDING, end, RangeMode.INCLUDING, 1));
        return found.isEmpty() ? null : (RevisionMarker) found.get(0);
    }

    public long getFirstRevision() {
        return revisions().isEmpty() ? -1 : revisions().firstKey();
    }

    public long getLastRevision() {
        return revisions().isEmpty() ? -1 : revisions().lastKey();
    }

    public GitObjectId getHeadCommit() {
        return revisions().isEmpty() ? null : revisions().lastEntry().getValue();
    }

    public GitObjectId getCommitAt(long rev) {
        RevisionMarker marker = first(rev, Long.MIN_VALUE);
        return marker == null ? null : marker.getObjectId();
    }

    /** The commit of the first mapped revision from startRev up to end, or null. */
    public GitObjectId findCommit(long startRev, long end) {
        Map.Entry<Long, GitObjectId> entry = revisions().ceilingEntry(startRev);
        return entry == null || entry.getKey() > end ? null : entry.getValue();
    }

    /** The commit of the last mapped revision from startRev down to start, or null. */
    public GitObjectId findCommitBefore(long startRev, long start) {
        Map.Entry<Long, GitObjectId> entry = revisions().floorEntry(startRev);
        return entry == null || entry.getKey() < start ? null : entry.getValue();
    }

    /** The first mapped revision at or after startRev + length, or -1. */
    public long nextRevision(long startRev, long length) {
        RevisionMarker marker = first(startRev + length, Long.MAX_VALUE);
        return marker == null ? -1 : marker.getRevision();
    }

    /** How many mapped revisions lie in [startRev, startRev + rangeLength). */
    public long rangeLength(long startRev, long rangeLength) {
        return rangeLength <= 0 ? 0 : revisions().subMap(startRev, true, startRev + rangeLength, false).size();
    }

    /** Whether objectId is mapped at a revision up to toRevision. */
    public boolean containsCommit(GitObjectId objectId, long toRevision) {
        return revisions().headMap(toRevision, true).containsValue(objectId);
    }

    public long[] getAllRevisions() {
        long[] result = new long[revisions().size()];
        int i = 0;
        for (Long revision : revisions().keySet()) {
            result[i++] = revision;
        }
        return result;
    }

    /** The commits mapped from start to end, both included. */
    public List getRevisionRange(long start, long end) {
        return start > end ? new ArrayList() : new ArrayList(revisions().subMap(start, true, end, true).values());
    }
}
