package app.svn.branch;

import app.backup.sync.BranchPattern;
import app.backup.sync.SvnLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The changed paths of one revision, or of a batch of revisions, keyed by their path relative to
 * the remote's root. It answers for the revision's copies (find), branch roots (findBranch) and
 * URLs (lookup).
 */
public class PathEntryMap {
    private final Map<String, PathEntry> entries = new TreeMap<>();
    private final BranchLayout layout;
    private final SvnLocation rootUrl;
    private long maxRevision = -1;

    public PathEntryMap() {
        this(null, null);
    }

    PathEntryMap(BranchLayout layout, SvnLocation rootUrl) {
        this.layout = layout;
        this.rootUrl = rootUrl;
    }

    void put(PathEntry entry) {
        entries.put(entry.getPath(), entry);
    }

    /** Marks the copies that have no other change below them as plain copies. */
    void resolveCopies() {
        for (PathEntry entry : entries.values()) {
            if (!entry.isRelevant() || entry.getCopyFrom() == null || !entry.isCopyInLayout()
                    || layout == null || layout.findNearestPattern(entry.getCopyFrom()) == null) {
                continue;
            }
            boolean changedBelow = false;
            for (String other : entries.keySet()) {
                changedBelow |= !other.equals(entry.getPath()) && PathUtils.isNested(other, entry.getPath(), false);
            }
            entry.copy = !changedBelow;
        }
    }

    /**
     * Takes the changed paths of another revision into this batch. It refuses, and changes
     * nothing, when a path already changed in the batch, or a path below a directory the batch
     * copied, is changed again, since the two changes could not be told apart in one replay.
     */
    public boolean add(LogRevision entry) {
        PathEntryMap other = entry.getChangedEntries();
        for (String path : other.keys()) {
            for (String ancestor : ancestors(path)) {
                PathEntry earlier = entries.get(ancestor);
                if (earlier != null && (ancestor.equals(path) || earlier.getCopyFrom() != null)) {
                    return false;
                }
            }
        }
        entries.putAll(other.entries);
        maxRevision = Math.max(maxRevision, entry.getRevision());
        return true;
    }

    public long getMaxRevision() {
        return maxRevision;
    }

    public Iterable<String> keys() {
        return new ArrayList<>(entries.keySet());
    }

    public PathEntry get(String path) {
        return entries.get(path);
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /** The URL of a path of the remote. */
    public SvnLocation lookup(String path, boolean encoded) {
        return rootUrl.resolve(path, encoded);
    }

    /** Where the node at the path came from in this revision, or null when no ancestor was copied. */
    public SvnNodeInfo find(String path) {
        for (String ancestor : ancestors(path)) {
            PathEntry entry = entries.get(ancestor);
            if (entry == null || !entry.isRelevant()) {
                continue;
            }
            if (entry.getCopyFrom() != null) {
                String below = PathUtils.relativize(ancestor, path);
                return new SvnNodeInfo(PathUtils.joinPath(entry.getCopyFrom(), below), entry.getCopyRevision(), false, false);
            }
            if (entry.isDeleted() || entry.isAdded()) {
                return new SvnNodeInfo(null, -1, entry.isDeleted() && !entry.isAdded(), false);
            }
        }
        return null;
    }

    /** The branch root at the path as this revision made it, or null when it did not make it. */
    public BranchInfo findBranch(String path) {
        PathEntry entry = entries.get(path);
        if (entry == null || !entry.isAdded() || layout == null) {
            return null;
        }
        BranchPattern tags = layout.getTags();
        boolean tag = tags != null && tags.matchPath(path) != null;
        return new BranchInfo(entry.isCopy(), tag);
    }

    /** The path itself, then its ancestors, nearest first. */
    private static List<String> ancestors(String path) {
        List<String> result = new ArrayList<>();
        String current = path;
        result.add(current);
        while (current.length() > 0) {
            current = PathUtils.parentPath(current);
            result.add(current);
        }
        return result;
    }
}
