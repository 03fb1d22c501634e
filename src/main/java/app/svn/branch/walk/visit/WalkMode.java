package app.svn.branch.walk.visit;

import org.eclipse.jgit.lib.FileMode;

import app.backup.sync.TreeEntry;

/**
 * Which entries of a git tree a walk compares with svn.
 */
public enum WalkMode {
    /** Files and symbolic links; svn has no counterpart of a submodule entry. */
    DEFAULT_MODE;

    public boolean includes(TreeEntry entry) {
        int type = entry.getMode() & FileMode.TYPE_MASK;
        return type == FileMode.TYPE_FILE || type == FileMode.TYPE_SYMLINK;
    }
}
