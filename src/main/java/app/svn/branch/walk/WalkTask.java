package app.svn.branch.walk;

import app.backup.sync.TreeVisitor;

/**
 * A walk of one tree, from the subtree at path ("" for the root), handed to a visitor. With
 * leaveRoot the visitor also gets a leave for the walked root once all of its entries are done.
 */
public class WalkTask {
    private final WalkedTree tree;
    private final TreeVisitor visitor;
    private final String path;
    private final boolean leaveRoot;

    public WalkTask(WalkedTree tree, TreeVisitor visitor, String path, boolean leaveRoot) {
        this.tree = tree;
        this.visitor = visitor;
        this.path = path;
        this.leaveRoot = leaveRoot;
    }

    public WalkedTree getTree() {
        return tree;
    }

    public TreeVisitor getVisitor() {
        return visitor;
    }

    public String getPath() {
        return path;
    }

    public boolean isLeaveRoot() {
        return leaveRoot;
    }
}
