package app.svn.branch.walk.visit;

import app.backup.sync.TreeEntry;
import app.backup.sync.EntrySource;
import app.process.errors.RepositoryException;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.walk.WalkVisitor;

import org.eclipse.jgit.lib.FileMode;

/**
 * Fails the walk on an entry whose object the repository does not hold, as after a copy of the
 * objects that stopped halfway. Submodule entries name commits of other repositories.
 */
public class MissingObjectVisitor extends WalkVisitor {
    private final GitSvnBridge2 bridge;

    public MissingObjectVisitor(GitSvnBridge2 bridge) {
        this.bridge = bridge;
    }

    public void visit(EntrySource entries) {
        TreeEntry entry = entries.entry(0);
        if (entry.isMissing() || (entry.getMode() & FileMode.TYPE_MASK) == FileMode.TYPE_GITLINK) {
            return;
        }
        if (!bridge.getRepository().hasObject(entry.getObjectId().getObjectId())) {
            throw new RepositoryException("Object " + entry.getObjectId() + " of " + entries.name()
                    + " is missing from " + bridge.getRepository().getDirectory());
        }
    }

    public void leave(EntrySource entries) {
    }
}
