/*
 * Tests each listed path with PathUtils.isNested and stops at the first match.
 */
package app.svn.edit;

import app.backup.sync.BranchPattern;
import app.svn.branch.PathUtils;

import java.util.List;

/**
 * Skips the listed paths and everything below them.
 */
class PathListFilter extends PathFilter {
    private final List paths;

    PathListFilter(List paths) {
        this.paths = paths;
    }

    @Override
    public boolean shouldSkip(BranchPattern entry, String path, boolean isFile) {
        // Each element is cast to String, so a non-string element throws ClassCastException; an
        // empty list skips nothing.
        for (Object listed : paths) {
            if (PathUtils.isNested(path, (String) listed, true)) {
                return true;
            }
        }
        return false;
    }
}
