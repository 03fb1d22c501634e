/*
 * Works on the leave of the walked root, and only when the compare step found the branch gone at
 * the revision. It force-deletes the branch's ref, fails the walk on any unexpected result, logs
 * the prune, and then empties the recorded changes. A SinkVisitor later in the chain therefore
 * reports nothing for a pruned branch.
 */
package app.svn.branch.walk.visit;

import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.jgit.lib.RefUpdate;

import app.backup.sync.EntrySource;
import app.backup.sync.RefName;
import app.process.errors.RepositoryException;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.Preconditions;
import app.svn.branch.walk.WalkState;
import app.svn.branch.walk.WalkVisitor;

/**
 * Prunes a branch that svn no longer has: once its walk is done, its ref is deleted, and its
 * paths are no longer reported one by one.
 */
public class PruneVisitor extends WalkVisitor {
    private final GitSvnBridge2 bridge;

    public PruneVisitor(GitSvnBridge2 bridge, WalkState state) {
        // The state given here is kept, because attach does not replace a state that is already
        // set.
        super(state);
        this.bridge = bridge;
    }

    public void visit(EntrySource entries) {
    }

    public void leave(EntrySource entries) {
        if (!isRoot(entries) || !state.isBranchMissing()) {
            return;
        }
        RefName ref = state.getPattern().getRefName();
        try {
            RefUpdate update = bridge.getRepository().updateRef(ref.getName());
            update.setForceUpdate(true);
            RefUpdate.Result result = update.delete();
            // Any result other than FORCED or NO_CHANGE fails the walk, and nothing is logged or
            // cleared.
            if (result != RefUpdate.Result.FORCED && result != RefUpdate.Result.NO_CHANGE) {
                throw new RepositoryException("Cannot delete " + ref + ": " + result);
            }
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        }
        Preconditions.log().info("Pruned " + ref + ": " + state.getPattern().getPath() + " is gone at r"
                + state.getRevision());
        // The keys are copied first, because skip removes entries from the map behind this view
        // while the loop runs.
        for (String path : new ArrayList<>(state.getChanges().keySet())) {
            state.skip(path);
        }
    }
}
