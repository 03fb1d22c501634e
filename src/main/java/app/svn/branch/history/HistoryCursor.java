package app.svn.branch.history;

import java.util.Iterator;
import java.util.List;

import app.svn.branch.LogRevision;

/**
 * Walks the entries of a history query in revision order.
 */
public class HistoryCursor implements Iterator<LogRevision> {
    private final Iterator<LogRevision> entries;

    HistoryCursor(List<LogRevision> entries) {
        this.entries = entries.iterator();
    }

    public boolean hasNext() {
        return entries.hasNext();
    }

    public LogRevision next() {
        return entries.next();
    }
}
