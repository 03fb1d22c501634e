package app.svn.branch.walk;

import app.backup.sync.EntrySource;
import app.backup.sync.TreeVisitor;

/**
 * A visitor of the chain an SvnCompareVisitor runs: it reads and trims the state of the walk, which
 * the converter hands it when the visitor is added.
 */
public abstract class WalkVisitor implements TreeVisitor {
    protected WalkState state;

    protected WalkVisitor() {
    }

    protected WalkVisitor(WalkState state) {
        this.state = state;
    }

    void attach(WalkState state) {
        if (this.state == null) {
            this.state = state;
        }
    }

    /** Whether the position is the walked root, which is left once every entry is done. */
    protected static boolean isRoot(EntrySource entries) {
        return entries.name().length() == 0;
    }
}
