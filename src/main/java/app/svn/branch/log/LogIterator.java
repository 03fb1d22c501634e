package app.svn.branch.log;

import app.svn.branch.MappingEntry;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Walks the entries of a log range in revision order; an entry put back comes out again next.
 */
public class LogIterator implements Iterator {
    private final LinkedList<MappingEntry> entries;

    LogIterator(List<MappingEntry> entries) {
        this.entries = new LinkedList<>(entries);
    }

    @Override
    public boolean hasNext() {
        return !entries.isEmpty();
    }

    @Override
    public Object next() {
        return entries.removeFirst();
    }

    public void putBack(MappingEntry entry) {
        entries.addFirst(entry);
    }
}
