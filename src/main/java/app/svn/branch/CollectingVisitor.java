package app.svn.branch;

import java.util.Collection;

import app.backup.sync.AttributeEntry;
import app.backup.sync.EntrySource;
import app.backup.sync.TreeVisitor;

class CollectingVisitor implements TreeVisitor {
    final Collection collection;

    CollectingVisitor(Collection collection) {
        this.collection = collection;
    }

    /**
     * Only the first entry source is read, and skipped entries are not collected.
     */
    public void collectEntry(EntrySource entries) {
        AttributeEntry entry = entries.entry(0);
        if(entry.isSkipped()) return;
        collection.add(entry.getPath());
    }

    /**
     * Nothing to do after a directory's entries.
     */
    public void finishEntries(EntrySource entries) {
    }
}
