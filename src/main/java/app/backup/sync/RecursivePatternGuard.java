package app.backup.sync;

import java.util.List;

import app.process.error.RecursivePatternException;
import app.svn.branch.config.rules.PatternInfo;
import app.svn.branch.config.rules.PatternFileKind;

/**
 * The default listener: rule files must not change while their trees are converted, so any
 * added or removed rule stops the run with RecursivePatternException.
 */
class RecursivePatternGuard implements ChangeListener {
    public void onChange(GitObjectId treeId, PatternFileKind type, PatternInfo info, PatternInfo base,
                         List added, List removed) {
        throw new RecursivePatternException("Rules of " + type.getFileName() + " changed in tree " + treeId
                + ": " + added.size() + " added, " + removed.size() + " removed");
    }
}
