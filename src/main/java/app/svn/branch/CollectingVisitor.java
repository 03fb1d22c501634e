/*
 * Tree visitor that adds, to a caller-supplied collection, the object id of the first walked
 * tree's entry at each visited position.
 */
package app.svn.branch;

import java.util.Collection;

import app.backup.sync.TreeEntry;
import app.backup.sync.EntrySource;
import app.backup.sync.TreeVisitor;

class CollectingVisitor implements TreeVisitor {
    final Collection collection;

    CollectingVisitor(Collection collection) {
        this.collection = collection;
    }

    public void visit(EntrySource entries) {
        TreeEntry entry = entries.entry(0);
        // A position where the first tree has no entry adds nothing.
        if(entry.isMissing()) return;
        collection.add(entry.getObjectId());
    }

    public void leave(EntrySource entries) {
    }
}
