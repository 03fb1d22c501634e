package app.svn.edit;

import app.backup.sync.BranchPattern;

/**
 * Skips .git directories and everything below them: git cannot store them.
 */
class DotDirFilter extends PathFilter {
    @Override
    public boolean shouldSkip(BranchPattern entry, String path, boolean isFile) {
        return NameFilter.hasSegment(path, ".git");
    }
}
