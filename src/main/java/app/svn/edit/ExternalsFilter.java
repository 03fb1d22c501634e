package app.svn.edit;

import app.backup.sync.BranchPattern;

/**
 * Skips the .gitsvnextmodules file that describes svn:externals to git.
 */
class ExternalsFilter extends PathFilter {
    @Override
    public boolean shouldSkip(BranchPattern entry, String path, boolean isFile) {
        return ".gitsvnextmodules".equals(path);
    }
}
