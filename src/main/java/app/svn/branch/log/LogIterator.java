package app.svn.branch.log;

import app.svn.branch.LogRevision;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Walks the entries of a log range in revision order; an entry put back comes out again next.
 */
public class LogIterator implements Iterator {
    private final LinkedList<LogRevision> entries;

    LogIterator(List<LogRevision> entries) {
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

    public void putBack(LogRevision entry) {
        entries.addFirst(entry);
    }
}
