package app.backup.sync;

import app.process.errors.RepositoryException;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.RevisionSpec;

import java.io.IOException;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;

/**
 * Moves a ref (HEAD included) to a commit, links HEAD to a branch, or deletes a ref.
 */
public class RefUpdateOperation extends BaseOperation {
    private final RefName ref;
    private final GitObjectId commit;

    public RefUpdateOperation(GitSvnBridge2 bridge, RefName ref, GitObjectId commit) {
        super(bridge);
        this.ref = ref;
        this.commit = commit;
    }

    @Override
    protected void runTask(ProgressMonitor pm) {
        updateRefTo(bridge, ref, commit, true);
    }

    /**
     * Points the ref at the commit. With force, the ref is moved whatever it pointed at; without,
     * only a new ref or a fast-forward is written.
     */
    public static void updateRefTo(GitSvnBridge2 bridge, RefName ref, GitObjectId commit, boolean force) {
        try {
            RefUpdate update = bridge.getRepository().updateRef(ref.getName());
            update.setNewObjectId(commit.getObjectId());
            update.setRefLogMessage("svn fetch", false);
            RefUpdate.Result result = force ? update.forceUpdate() : update.update();
            check(ref, result);
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        }
    }

    /** Deletes the ref; a HEAD linked to it is first detached at its commit, so HEAD stays valid. */
    public static void deleteRefKeepingHead(GitSvnBridge2 bridge, RefName ref) {
        try {
            Repository repository = bridge.getRepository();
            Ref head = repository.getRef(Constants.HEAD);
            if (head != null && head.isSymbolic() && head.getTarget().getName().equals(ref.getName()) && head.getObjectId() != null) {
                RefUpdate detach = repository.updateRef(Constants.HEAD, true);
                detach.setNewObjectId(head.getObjectId());
                check(RefName.HEAD_REF, detach.forceUpdate());
            }
            RefUpdate delete = repository.updateRef(ref.getName());
            delete.setForceUpdate(true);
            check(ref, delete.delete());
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        }
    }

    /** Makes HEAD a symbolic ref to the given ref. */
    public static void linkHeadTo(GitSvnBridge2 bridge, RefName ref) {
        try {
            RefUpdate update = bridge.getRepository().updateRef(Constants.HEAD);
            check(RefName.HEAD_REF, update.link(ref.getName()));
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        }
    }

    /** Sets the ref to the revision: linked to its ref name, or at its commit. */
    public static void applyRef(GitSvnBridge2 bridge, RefName ref, RevisionSpec spec) {
        if (spec.hasNamedRef()) {
            if (RefName.HEAD_REF.equals(ref)) {
                linkHeadTo(bridge, spec.getNamedRef());
            } else {
                updateRefTo(bridge, ref, bridge.requireObject(spec.getNamedRef()), true);
            }
        } else {
            updateRefTo(bridge, ref, spec.getObjectId(), true);
        }
    }

    /**
     * Sets the ref to the revision; when HEAD is on that ref, the handler then brings the index
     * and the work tree to it.
     */
    public static void applyRefWithHandler(GitSvnBridge2 bridge, RefName ref, RevisionSpec spec, SyncHandler handler) {
        applyRef(bridge, ref, spec);
        bridge.reopen();
        try {
            Ref head = bridge.getRepository().getRef(Constants.HEAD);
            boolean onRef = head != null && (head.isSymbolic() ? head.getTarget().getName().equals(ref.getName()) : RefName.HEAD_REF.equals(ref));
            if (onRef && !bridge.isBare()) {
                handler.checkOut(bridge, RevisionSpec.HEAD, true);
            }
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        }
    }

    private static void check(RefName ref, RefUpdate.Result result) {
        switch (result) {
            case NEW:
            case FORCED:
            case FAST_FORWARD:
            case NO_CHANGE:
                return;
            default:
                throw new RepositoryException("Cannot update " + ref.getName() + ": " + result);
        }
    }
}
