package app.svn.branch.history;

import java.util.Iterator;
import java.util.List;

import app.svn.branch.MappingEntry;

/**
 * Walks the entries of a history query in revision order.
 */
public class HistoryCursor implements Iterator<MappingEntry> {
    private final Iterator<MappingEntry> entries;

    HistoryCursor(List<MappingEntry> entries) {
        this.entries = entries.iterator();
    }

    public boolean hasNext() {
        return entries.hasNext();
    }

    public MappingEntry next() {
        return entries.next();
    }
}
