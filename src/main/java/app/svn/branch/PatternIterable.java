/*
 * Pairs a list with its PatternIndex owner and iterates the list through an IdMapIterator given
 * this object and the list's own iterator.
 */
package app.svn.branch;

import java.util.Iterator;
import java.util.List;

class PatternIterable implements Iterable {
	final List items;
	final PatternIndex owner;

	PatternIterable(PatternIndex owner, List items) {
		this.owner = owner;
		this.items = items;
	}

	public Iterator iterator() {
		return new IdMapIterator(this, items.iterator());
	}
}
