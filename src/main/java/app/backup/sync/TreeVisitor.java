package app.backup.sync;

/**
 * Visits the positions of a walk over one or more trees: visit for each entry, leave after the
 * entries of a subtree.
 */
public interface TreeVisitor {

    void visit(EntrySource entries);

    void leave(EntrySource entries);
}
