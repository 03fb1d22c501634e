package app.backup.sync;

/**
 * Decides, for one position of a walk over two trees, whether the entries differ and whether the
 * position is taken at all.
 */
public interface EntryComparator {

    /**
     * Compares object ids and file modes of entry 0 and entry 1.
     */
    EntryComparator IDS_AND_MODES = new ContentCheck(true);

    /**
     * Compares the object ids of entry 0 and entry 1 only.
     */
    EntryComparator IDS_ONLY = new ContentCheck(false);

    boolean hasChanged(EntrySource entries);

    boolean alwaysIncluded(EntrySource entries);
}
