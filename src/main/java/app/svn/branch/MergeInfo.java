package app.svn.branch;

import app.process.errors.RepositoryException;

import java.util.Map;
import java.util.TreeMap;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNMergeRangeList;

/**
 * An svn:mergeinfo value: the merged revision ranges per repository path.
 */
public class MergeInfo {
    private final Map<String, SVNMergeRangeList> ranges;

    public MergeInfo(Map<String, SVNMergeRangeList> ranges) {
        this.ranges = new TreeMap<String, SVNMergeRangeList>(ranges);
    }

    /** The union of both; either may be null, and two nulls give null. */
    public static MergeInfo merge(MergeInfo first, MergeInfo second) {
        if (first == null || second == null) {
            return first == null ? second : first;
        }
        Map<String, SVNMergeRangeList> result = new TreeMap<String, SVNMergeRangeList>(first.ranges);
        for (Map.Entry<String, SVNMergeRangeList> entry : second.ranges.entrySet()) {
            SVNMergeRangeList existing = result.get(entry.getKey());
            try {
                result.put(entry.getKey(), existing == null ? entry.getValue() : existing.dup().merge(entry.getValue()));
            } catch (SVNException e) {
                throw RepositoryException.wrap(e);
            }
        }
        return new MergeInfo(result);
    }

    /** The property text: one "path:ranges" line per path, sorted by path. */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, SVNMergeRangeList> entry : ranges.entrySet()) {
            if (result.length() > 0) {
                result.append('\n');
            }
            result.append(entry.getKey()).append(':').append(entry.getValue());
        }
        return result.toString();
    }
}
