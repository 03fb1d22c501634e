/*
 * Reports two entries, at positions 0 and 1, as changed when their object ids differ or, with
 * checkMode, their modes; every entry counts as included.
 */
package app.backup.sync;

import java.util.Objects;

/**
 * The content comparisons of EntryComparator; every position is included.
 */
class ContentCheck implements EntryComparator {
    private final boolean checkMode;

    ContentCheck(boolean checkMode) {
        this.checkMode = checkMode;
    }

    public boolean hasChanged(EntrySource entries) {
        TreeEntry a = entries.entry(0);
        TreeEntry b = entries.entry(1);
        if (checkMode && a.getMode() != b.getMode()) {
            return true;
        }
        // Two null ids count as equal, so the entries are unchanged.
        return !Objects.equals(a.getObjectId(), b.getObjectId());
    }

    public boolean alwaysIncluded(EntrySource entries) {
        return true;
    }
}
