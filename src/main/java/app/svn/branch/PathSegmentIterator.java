package app.svn.branch;

import java.util.Iterator;

class PathSegmentIterator implements Iterator {
	final PathRange path;
	private int segStart;
	private int scanPos;

	PathSegmentIterator(PathRange path) {
		this.path = path;
		segStart = path.start;
		scanPos = path.start;
	}

	public boolean hasNext() {
		return segStart < path.end || (path.absolute && segStart == path.end);
	}

	/**
	 * Returns the prefix of path up to the current boundary, not the segment alone. For "a/b" with
	 * start 0, end 3 and absolute set, the results are "", "a" and "a/b". Without absolute they
	 * stop after "a".
	 */
	public String next() {
		String segment = path.path.substring(0, segStart);

		for (++scanPos; scanPos < path.end; ++scanPos)
			if (path.path.charAt(scanPos) == '/')
				break;
		segStart = scanPos;
		return segment;
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
}
