package app.backup.sync;

import java.util.Collections;
import java.util.List;

import app.svn.branch.config.rules.PatternInfo;
import app.svn.branch.config.rules.PatternFileKind;

/**
 * Compares the old and new rules of one rule file and reports the difference to a listener.
 */
final class PatternChangeNotifier {
    private PatternChangeNotifier() {
    }

    /**
     * A null side is a missing file. The listener hears nothing when no rule was added or removed.
     */
    static void notifyChange(PatternFileKind kind, PatternInfo oldRules, PatternInfo newRules,
                             ChangeListener listener, GitObjectId treeId) {
        List<String> added = newRules == null ? Collections.<String>emptyList() : newRules.subtract(oldRules);
        List<String> removed = oldRules == null ? Collections.<String>emptyList() : oldRules.subtract(newRules);
        if (added.isEmpty() && removed.isEmpty()) {
            return;
        }
        listener.onChange(treeId, kind, newRules, oldRules, added, removed);
    }
}
