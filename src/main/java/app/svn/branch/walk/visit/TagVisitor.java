package app.svn.branch.walk.visit;

import app.backup.sync.EntrySource;
import app.backup.sync.GitObjectId;
import app.backup.sync.RefName;
import app.backup.sync.RefUpdateOperation;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.walk.WalkVisitor;

/**
 * Follows a tag: once the walk of an svn tag that the layout keeps as a remote ref is done, a
 * local tag of its name points at the same commit, unless one exists.
 */
public class TagVisitor extends WalkVisitor {
    private final GitSvnBridge2 bridge;

    public TagVisitor(GitSvnBridge2 bridge) {
        this.bridge = bridge;
    }

    public void visit(EntrySource entries) {
    }

    public void leave(EntrySource entries) {
        RefName ref = state.getPattern().getRefName();
        if (!isRoot(entries) || state.isBranchMissing() || !isSvnTag(ref)) {
            return;
        }
        RefName tag = RefName.of("refs/tags/" + state.getPattern().getName());
        GitObjectId commit = bridge.findObject(ref);
        if (commit != null && bridge.findObject(tag) == null) {
            RefUpdateOperation.updateRefTo(bridge, tag, commit, false);
        }
    }

    /** A tag of svn that the layout keeps outside refs/tags. */
    static boolean isSvnTag(RefName ref) {
        String name = ref.getName();
        return name.startsWith("refs/remote-tags/") || name.startsWith("refs/remotes/tags/");
    }
}
