package app.backup.sync;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import app.svn.branch.GitSvnBridge2;
import app.svn.branch.RevisionSpec;

/**
 * Moves each ref whose commit was rewritten to the new commit, through the handler, once the
 * rewrite is done.
 */
public class RefUpdateListener implements RewriteListener {
    private final GitSvnBridge2 bridge;
    private final SyncHandler handler;
    private final Collection<RefName> refs;
    private final Map<RefName, GitObjectId> tips = new HashMap<>();

    /**
     * @param refs the refs to move; null for every ref but HEAD
     */
    public RefUpdateListener(GitSvnBridge2 bridge, SyncHandler handler, Collection<RefName> refs) {
        this.bridge = bridge;
        this.handler = handler;
        this.refs = refs;
    }

    public void onPrepare(RewriteState state) {
        tips.clear();
        for (Object o : refs != null ? refs : bridge.listRefs()) {
            RefName ref = (RefName) o;
            GitObjectId id = bridge.lookupObject(ref);
            if (id != null && !RefName.HEAD_REF.equals(ref)) {
                tips.put(ref, id);
            }
        }
    }

    public void onRewrite(RewriteState state) {
        for (Map.Entry<RefName, GitObjectId> tip : tips.entrySet()) {
            GitObjectId rewritten = state.getMappedCommit(tip.getValue());
            if (rewritten != null) {
                RefUpdateOperation.applyRefWithHandler(bridge, tip.getKey(), new RevisionSpec(rewritten), handler);
            }
        }
    }

    public void onRollback(RewriteState state) {
        // Nothing was moved yet; the refs stay where they are.
        tips.clear();
    }
}
