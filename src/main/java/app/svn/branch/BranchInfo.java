package app.svn.branch;

/**
 * What a revision did to a branch root: whether it was made by one plain copy (complete), and
 * whether it is a branch or a tag of the layout.
 */
public class BranchInfo {
    private final boolean complete;
    private final boolean tag;

    BranchInfo(boolean complete, boolean tag) {
        this.complete = complete;
        this.tag = tag;
    }

    public boolean isComplete() {
        return complete;
    }

    public boolean isBranch() {
        return !tag;
    }

    public boolean isTag() {
        return tag;
    }
}
