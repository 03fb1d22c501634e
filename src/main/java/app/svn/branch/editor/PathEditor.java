package app.svn.branch.editor;

import app.svn.edit.DeferredDirEditor;

/**
 * Anchors a switch drive at the path it switches: the drive's root becomes the path, which the
 * DeferredDirEditor below presents as the scheduled copy.
 */
public class PathEditor extends PrefixedEditor {
    public PathEditor(DeferredDirEditor target, String path) {
        super(target, path);
    }
}
