package app.svn.branch.walk.visit;

import app.backup.sync.EntrySource;
import app.svn.branch.walk.WalkState;
import app.svn.branch.walk.WalkVisitor;

/**
 * Drops the entries that svn has as the git tree has them.
 */
public class UnchangedVisitor extends WalkVisitor {

    public void visit(EntrySource entries) {
        if (state.getChange(entries.name()) == WalkState.Change.UNCHANGED) {
            state.skip(entries.name());
        }
    }

    public void leave(EntrySource entries) {
    }
}
