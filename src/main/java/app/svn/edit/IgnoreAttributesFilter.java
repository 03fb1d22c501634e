package app.svn.edit;

import app.backup.sync.BranchPattern;

/**
 * Matches any path starting with this name, including longer names that share the prefix. entry
 * and isDir are ignored.
 */
class IgnoreAttributesFilter extends PathFilter {
    @Override
    public boolean accepts(BranchPattern entry, String relpath, boolean isDir) {
        return relpath.startsWith(".gitsvnattributes");
    }
}
