/*
 * Marks the part of path from start to end, with an absolute flag, and iterates its slash-bounded
 * prefixes through PathPrefixIterator.
 */
package app.svn.branch;

import java.util.Iterator;

class PathRange implements Iterable {
	final int start;
	final int end;
	final boolean absolute;
	final String path;

	PathRange(int start, int end, boolean absolute, String path) {
		this.start = start;
		this.end = end;
		this.absolute = absolute;
		this.path = path;
	}

	public Iterator iterator() {
		return new PathPrefixIterator(this);
	}
}
