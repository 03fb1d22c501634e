/*
 * Turns a sequence of integer indexes into branch patterns by looking each index up in the owner's
 * layout pattern list; remove is passed on to the index iterator.
 */
package app.svn.branch;

import java.util.Iterator;

import app.backup.sync.BranchPattern;

class IdMapIterator implements Iterator<BranchPattern> {
    final Iterator<Integer> iterator;
    final PatternIterable owner;

    IdMapIterator(PatternIterable owner, Iterator<Integer> iterator) {
        this.owner = owner;
        this.iterator = iterator;
    }

    public boolean hasNext() {
        return iterator.hasNext();
    }

    public BranchPattern next() {
        return (BranchPattern) owner.owner.layout.allPatterns.get(iterator.next());
    }

    public void remove() {
        iterator.remove();
    }
}
