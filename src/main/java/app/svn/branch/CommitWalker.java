/*
 * Gathers the inputs of a JGit commit walk over the bridge's repository: a stack of start commits,
 * a RevFilter that starts as ALL, and a first-parent switch. Each CommitWalkerIterator it creates
 * is given this object itself, not a copy of those settings, and dispose releases the one RevWalk
 * they all share.
 */
package app.svn.branch;

import app.svn.branch.walk.CommitIterator;
import app.svn.branch.walk.CommitIteratorFactory;
import app.backup.sync.GitObjectId;

import java.util.Stack;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;

public class CommitWalker implements CommitIteratorFactory {
	final RevWalk walk;
	final Stack pending;
	RevFilter filter;
	boolean firstParentOnly;

	public CommitWalker(GitSvnBridge2 repository) {
		this.walk = new RevWalk(repository.getRepository());
		this.pending = new Stack();
		this.filter = RevFilter.ALL;
		this.firstParentOnly = false;
	}

	public CommitIterator newCommitIterator() {
		return new CommitWalkerIterator(this);
	}

	public void setFilter(RevFilter filter) {
		this.filter = filter;
	}

	public void setFirstParentOnly(boolean firstParentOnly) {
		this.firstParentOnly = firstParentOnly;
	}

	public void addCommitId(GitObjectId id) {
		// lookupCommit gives this walk's commit object for the id without reading the commit yet.
		pending.add(walk.lookupCommit(id.getObjectId()));
	}

	public void addCommit(RevCommit commit) {
		pending.add(commit);
	}

	public void dispose() {
		walk.dispose();
	}
}
