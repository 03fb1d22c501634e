package app.svn.branch.walk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.tmatesoft.svn.core.SVNException;

import app.backup.sync.TreeEntry;
import app.backup.sync.EntrySource;
import app.backup.sync.TreeVisitor;

/**
 * Runs tree walks: the trees added with add(WalkedTree) are walked side by side, each task on its
 * own. The runner's visitor sees every entry of every walk; a task's visitor sees its task's.
 * Each entry is visited, and a subtree that is entered is left once its entries are done.
 */
public class TreeWalkRunner {
    /** Tasks in the order of their paths. */
    public static final Comparator<WalkTask> DEFAULT_ORDER = new Comparator<WalkTask>() {
        public int compare(WalkTask a, WalkTask b) {
            return a.getPath().compareTo(b.getPath());
        }
    };

    private final List<WalkedTree> trees = new ArrayList<>();
    private final List<WalkTask> tasks = new ArrayList<>();
    private Comparator<WalkTask> comparator = DEFAULT_ORDER;
    private TreeVisitor visitor = TreeVisitor.ACCEPT_ALL;
    private boolean recursive = true;

    public void add(WalkedTree tree) {
        trees.add(tree);
    }

    public void add(WalkTask task) {
        tasks.add(task);
    }

    public void setComparator(Comparator<WalkTask> comparator) {
        this.comparator = comparator;
    }

    public void setVisitor(TreeVisitor visitor) {
        this.visitor = visitor;
    }

    /** Without recursion only the entries of the walked root are visited. */
    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    /**
     * SVNException comes from visitors that read the svn side of an entry.
     */
    public void run() throws IOException, SVNException {
        if (!trees.isEmpty()) {
            walk(trees, "", visitor, false);
        }
        List<WalkTask> ordered = new ArrayList<>(tasks);
        Collections.sort(ordered, comparator);
        for (WalkTask task : ordered) {
            walk(Collections.singletonList(task.getTree()), task.getPath(),
                    both(visitor, task.getVisitor()), task.isLeaveRoot());
        }
    }

    private void walk(List<WalkedTree> walkedTrees, String path, TreeVisitor visitor, boolean leaveRoot)
            throws IOException {
        Repository repository = walkedTrees.get(0).getBridge().getRepository();
        TreeWalk walk = new TreeWalk(repository);
        try {
            ObjectId[] roots = new ObjectId[walkedTrees.size()];
            for (int i = 0; i < roots.length; i++) {
                roots[i] = subtree(repository, walkedTrees.get(i), path);
                if (roots[i] == null) {
                    walk.addTree(new EmptyTreeIterator());
                } else {
                    walk.addTree(roots[i]);
                }
            }
            // Post-order traversal reports an entered subtree a second time once its entries are
            // done, which is where the visitor leaves it.
            walk.setRecursive(false);
            walk.setPostOrderTraversal(true);
            EntrySource entries = new EntrySource(walk);
            while (walk.next()) {
                if (walk.isPostChildren()) {
                    visitor.leave(entries);
                    continue;
                }
                visitor.visit(entries);
                if (recursive && walk.isSubtree()) {
                    walk.enterSubtree();
                }
            }
            if (leaveRoot) {
                visitor.leave(rootOf(walk, roots));
            }
        } finally {
            walk.release();
        }
    }

    /**
     * The tree at path below the walked tree, or null when there is none.
     */
    private static ObjectId subtree(Repository repository, WalkedTree walkedTree, String path) throws IOException {
        if (walkedTree.getTree() == null) {
            return null;
        }
        ObjectId tree = walkedTree.getTree().getObjectId();
        if (path.length() == 0) {
            return tree;
        }
        TreeWalk found = TreeWalk.forPath(repository, path, tree);
        if (found == null) {
            return null;
        }
        try {
            return found.isSubtree() ? found.getObjectId(0) : null;
        } finally {
            found.release();
        }
    }

    private static EntrySource rootOf(TreeWalk walk, final ObjectId[] roots) {
        return new EntrySource(walk) {
            @Override
            public TreeEntry entry(int tree) {
                return new TreeEntry("", roots[tree] == null ? FileMode.TYPE_MISSING : FileMode.TYPE_TREE,
                        roots[tree]);
            }

            @Override
            public String name() {
                return "";
            }
        };
    }

    private static TreeVisitor both(final TreeVisitor first, final TreeVisitor second) {
        return new TreeVisitor() {
            public void visit(EntrySource entries) {
                first.visit(entries);
                second.visit(entries);
            }

            public void leave(EntrySource entries) {
                first.leave(entries);
                second.leave(entries);
            }
        };
    }
}
