package app.backup.sync;

/**
 * Visits the positions of a walk over one or more trees: visit for each entry, leave after the
 * entries of a subtree.
 */
public interface TreeVisitor {
    /** Takes every entry and does nothing with it, the visitor of a walk that needs none. */
    TreeVisitor ACCEPT_ALL = new TreeVisitor() {
        public void visit(EntrySource entries) {
        }

        public void leave(EntrySource entries) {
        }
    };

    void visit(EntrySource entries);

    void leave(EntrySource entries);
}
