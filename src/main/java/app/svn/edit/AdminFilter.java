package app.svn.edit;

import app.backup.sync.BranchPattern;

/**
 * Skips the git admin files at the entry root (.gitignore and .gitattributes), which the mirror writes itself.
 */
class AdminFilter extends PathFilter {
    @Override
    public boolean shouldSkip(BranchPattern entry, String path, boolean isFile) {
        return ".gitignore".equals(path) || ".gitattributes".equals(path);
    }
}
