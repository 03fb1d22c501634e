package app.backup.sync;

import org.eclipse.jgit.treewalk.TreeWalk;

/**
 * One position of a walk over several trees: entry(i) is what tree i holds at the current path.
 */
public class EntrySource {
    private final TreeWalk walk;

    public EntrySource(TreeWalk walk) {
        this.walk = walk;
    }

    public TreeEntry entry(int tree) {
        return new TreeEntry(walk.getPathString(), walk.getRawMode(tree), walk.getObjectId(tree));
    }

    /**
     * The path of the current position, relative to the walked trees' roots.
     */
    public String name() {
        return walk.getPathString();
    }
}
