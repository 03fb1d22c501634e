package app.svn.edit;

import app.backup.sync.BranchPattern;

/**
 * Matches any path starting with this name, including longer names that share the prefix. entry
 * and isFile are ignored.
 */
class IgnoreAttributesFilter extends PathFilter {
    @Override
    public boolean shouldSkip(BranchPattern entry, String relpath, boolean isFile) {
        return relpath.startsWith(".gitsvnattributes");
    }
}
