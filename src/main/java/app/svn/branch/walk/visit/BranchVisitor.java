package app.svn.branch.walk.visit;

import app.backup.sync.BranchPattern;
import app.backup.sync.EntrySource;
import app.backup.sync.GitObjectId;
import app.backup.sync.RefName;
import app.backup.sync.RefUpdateOperation;
import app.svn.branch.SvnRemote;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.walk.WalkVisitor;

/**
 * Tracks a branch: once the walk of an svn branch is done, a local branch of its name exists,
 * made at the fetched commit when missing, and tracks the svn branch unless it tracks one already.
 */
public class BranchVisitor extends WalkVisitor {
    private final GitSvnBridge2 bridge;
    private final SvnRemote remote;
    private final BranchPattern pattern;

    public BranchVisitor(GitSvnBridge2 bridge, SvnRemote remote, BranchPattern pattern) {
        this.bridge = bridge;
        this.remote = remote;
        this.pattern = pattern;
    }

    public void visit(EntrySource entries) {
    }

    public void leave(EntrySource entries) {
        RefName ref = pattern.getRefName();
        if (!isRoot(entries) || state.isBranchMissing() || ref.isTag() || TagVisitor.isSvnTag(ref)) {
            return;
        }
        GitObjectId commit = bridge.findObject(ref);
        if (commit == null) {
            return;
        }
        RefName local = RefName.of("refs/heads/" + pattern.getName());
        if (bridge.findObject(local) == null) {
            RefUpdateOperation.updateRefTo(bridge, local, commit, false);
        }
        if (bridge.getTrackedRemote(local) == null) {
            bridge.trackPattern(local, remote.getRemoteName(), pattern);
        }
    }
}
