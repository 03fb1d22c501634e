package app.svn.branch.walk.visit;

import app.backup.sync.EntrySource;
import app.svn.branch.PathUtils;
import app.svn.branch.walk.WalkState;
import app.svn.branch.walk.WalkVisitor;

/**
 * Drops the .gitignore files that only the git tree has: the mirror writes them from svn:ignore,
 * so svn is not missing them.
 */
public class GitIgnoreVisitor extends WalkVisitor {

    public void visit(EntrySource entries) {
        String path = entries.name();
        if (".gitignore".equals(PathUtils.lastSegment(path)) && state.getChange(path) == WalkState.Change.DELETED) {
            state.skip(path);
        }
    }

    public void leave(EntrySource entries) {
    }
}
