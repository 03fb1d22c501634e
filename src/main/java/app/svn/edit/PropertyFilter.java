package app.svn.edit;

import app.backup.sync.BranchPattern;

/**
 * Skips the .gitsvnproperties file that keeps svn properties in the tree.
 */
class PropertyFilter extends PathFilter {
    @Override
    public boolean shouldSkip(BranchPattern entry, String path, boolean isFile) {
        return ".gitsvnproperties".equals(path);
    }
}
