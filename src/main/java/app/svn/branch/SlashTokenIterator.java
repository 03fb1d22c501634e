/*
 * Iterates the non-empty segments between slashes in the source's value; StringTokenizer skips
 * repeated, leading and trailing slashes, so "/a//b/" gives "a" then "b".
 */
package app.svn.branch;

import java.util.Iterator;
import java.util.StringTokenizer;

class SlashTokenIterator implements Iterator {
	final StringTokenizer tokenizer;
	final StringIterable source;

	SlashTokenIterator(StringIterable source) {
		this.source = source;
		this.tokenizer = new StringTokenizer(this.source.value, "/", false);
	}

	public boolean hasNext() {
		return tokenizer.hasMoreTokens();
	}

	public String next() {
		return tokenizer.nextToken();
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
}
