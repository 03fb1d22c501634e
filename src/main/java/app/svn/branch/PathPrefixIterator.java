/*
 * Yields ever longer prefixes of range.path, each cut just before a '/' found after start, plus
 * the whole path when absolute; for "/a/b" from 0 to 4 that is "", "/a", then "/a/b".
 */
package app.svn.branch;

import java.util.Iterator;

class PathPrefixIterator implements Iterator {
	final PathRange range;
	private int segStart;
	private int scanPos;

	PathPrefixIterator(PathRange range) {
		this.range = range;
		segStart = range.start;
		scanPos = range.start;
	}

	public boolean hasNext() {
		return segStart < range.end || (range.absolute && segStart == range.end);
	}

	public String next() {
		String prefix = range.path.substring(0, segStart);

		for (++scanPos; scanPos < range.end; ++scanPos)
			if (range.path.charAt(scanPos) == '/')
				break;
		segStart = scanPos;
		return prefix;
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
}
