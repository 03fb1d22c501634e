package app.svn.branch.editor;

import app.svn.branch.Preconditions;
import app.svn.edit.EmptyEditor;

import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * Logs the svn properties that revisions from the remote's start revision on set; git keeps none
 * of them, so this is where they are seen.
 */
public class SvnPropertyLogger extends EmptyEditor {
    private final long startRevision;
    private long revision;

    public SvnPropertyLogger(long startRevision) {
        this.startRevision = startRevision;
    }

    @Override
    public void targetRevision(long revision) {
        this.revision = revision;
    }

    @Override
    public void changeDirProperty(String name, SVNPropertyValue value) {
        log("directory", name, value);
    }

    @Override
    public void changeFileProperty(String path, String name, SVNPropertyValue value) {
        log(path, name, value);
    }

    private void log(String path, String name, SVNPropertyValue value) {
        if (revision >= startRevision && name.startsWith("svn:")) {
            Preconditions.log().trace("r" + revision + " " + path + ": " + name + "=" + SVNPropertyValue.getPropertyAsString(value));
        }
    }
}
