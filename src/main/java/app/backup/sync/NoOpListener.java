/*
 * ChangeListener whose onChange ignores every argument, for callers that need a listener but no
 * reaction.
 */
package app.backup.sync;

import app.svn.branch.config.rules.PatternInfo;
import app.svn.branch.config.rules.PatternFileKind;

import java.util.List;

class NoOpListener implements ChangeListener {
    @Override
    public void onChange(GitObjectId treeId, PatternFileKind type, PatternInfo newInfo, PatternInfo oldInfo,
                         List created, List removed) {
    }
}
