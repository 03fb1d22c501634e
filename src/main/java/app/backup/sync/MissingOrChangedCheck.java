/*
 * Compares the first two entries of an EntrySource: they count as changed when either lacks an
 * object id, otherwise IDS_ONLY decides.
 */
package app.backup.sync;

class MissingOrChangedCheck implements EntryComparator {
    @Override
    public boolean hasChanged(EntrySource state) {
        TreeEntry treea = state.entry(0);
        TreeEntry treeb = state.entry(1);
        // One does not have to check deeper elements
        if (treea.getObjectId() == null || treeb.getObjectId() == null) {
            return true;
        }
        return IDS_ONLY.hasChanged(state);
    }

    @Override
    public boolean alwaysIncluded(EntrySource state) {
        TreeEntry treea = state.entry(0);
        TreeEntry treeb = state.entry(1);

        // False only when the first entry is not a symlink and the second one is.
        if (treea.isSymlink() || !treeb.isSymlink()) {
            return true;
        }
        return false;
    }
}
