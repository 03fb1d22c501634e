/*
 * A JGit tree filter that accepts an entry when the subclass matches it and does not exclude it. A
 * rejected directory entry in tree 0 is entered, so its children are still tested even though the
 * filter is not recursive.
 */
package app.svn.branch;

import java.io.IOException;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.TreeFilter;

public abstract class PathTreeFilter extends TreeFilter {

	protected abstract boolean matches(TreeWalk walker);
	protected abstract boolean isExcluded(TreeWalk walker);

	public boolean include(TreeWalk walker) throws IOException {
		if (matches(walker) && !isExcluded(walker)) return true;
		
		if (walker.getFileMode(0).equals(FileMode.TREE)) walker.enterSubtree();
		return false;
	}

	public boolean shouldBeRecursive() {
		return false;
	}

	@Override
	public TreeFilter clone() {
		return this;
	}

}
