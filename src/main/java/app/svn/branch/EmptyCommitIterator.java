/*
 * An iterator over commits that yields nothing: hasNext is always false, next returns null, and
 * remove throws UnsupportedOperationException.
 */
package app.svn.branch;

import java.util.Iterator;

import org.eclipse.jgit.revwalk.RevCommit;

class EmptyCommitIterator implements Iterator<RevCommit> {

	public boolean hasNext() {
		return false;
	}

	public RevCommit next() {
		return null;
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}

}
