package app.svn.branch;

import app.backup.sync.BranchPattern;
import app.backup.sync.GitObjectId;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The in-memory branch cache: the commits stored per branch pattern and revision. A branch at a
 * revision is its commit of the latest stored revision at or below it.
 */
class DefaultResolver implements RevisionResolver {
    private final Map<BranchPattern, TreeMap<Long, GitObjectId>> branches = new HashMap<BranchPattern, TreeMap<Long, GitObjectId>>();

    public synchronized GitObjectId resolveRevision(BranchPattern rootPattern, long revNo) {
        TreeMap<Long, GitObjectId> revisions = branches.get(rootPattern);
        Map.Entry<Long, GitObjectId> entry = revisions == null ? null : revisions.floorEntry(revNo);
        return entry == null ? null : entry.getValue();
    }

    public synchronized void storeRevision(GitObjectId objectId, BranchPattern rootPattern, long svnRev) {
        TreeMap<Long, GitObjectId> revisions = branches.get(rootPattern);
        if (revisions == null) {
            revisions = new TreeMap<Long, GitObjectId>();
            branches.put(rootPattern, revisions);
        }
        revisions.put(svnRev, objectId);
    }
}
