package app.svn.edit;

import app.backup.sync.BranchPattern;

/**
 * Skips .svn administrative directories and everything below them.
 */
class SvnDirFilter extends PathFilter {
    @Override
    public boolean shouldSkip(BranchPattern entry, String path, boolean isFile) {
        return NameFilter.hasSegment(path, ".svn");
    }
}
