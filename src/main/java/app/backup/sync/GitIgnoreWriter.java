/*
 * Listens to an edit stream and reacts only to directory property changes, turning each string
 * svn:ignore value into a .gitignore file. add, open and close calls keep currentDir in step with
 * the edit, and changeDirProperty resolves it through the layout, creates the directory and file
 * when missing, and rewrites the file. Values that are not svn:ignore strings, paths that do not
 * locate and paths occupied by the wrong file type are skipped.
 */
package app.backup.sync;

import app.svn.branch.FileUtils;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.PathUtils;
import app.svn.branch.Preconditions;
import app.svn.edit.EmptyEditor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * Turns svn:ignore directory properties into a .gitignore in the matching working directory. The
 * directory is the one the edit is in: the last one added or opened, back to its parent on close.
 */
class GitIgnoreWriter extends EmptyEditor {
    private final GitSvnBridge2 context;

    /**
     * Starts at the empty path, the root of the edit.
     */
    private String currentDir;

    public GitIgnoreWriter(GitSvnBridge2 context) {
        this.context = context;
        this.currentDir = "";
    }

    @Override
    public void addDir(String path, String copyPath, long copyRev) {
        // Later property changes apply to this path until the next directory call.
        this.currentDir = path;
    }

    @Override
    public void openDir(String path, long revision) {
        this.currentDir = path;
    }

    @Override
    public void closeDir() {
        this.currentDir = PathUtils.parentPath(currentDir);
    }

    @Override
    public void changeDirProperty(String name, SVNPropertyValue value) {
        if (!isIgnoreProperty(name, value)) {
            return;
        }

        // A path the layout does not locate is refused with a warning, with nothing created.
        File dir = getDirFile(currentDir);
        if (dir == null) {
            Preconditions.log().warn("Attempting to access to path " + currentDir + ", not creating .gitignore");
            return;
        }
        // A missing directory is created; an existing non-directory at that path stops the write.
        if (!dir.exists()) {
            FileUtils.mkdirs(dir);
        } else if (!dir.isDirectory()) {
            Preconditions.log().warn("Unable to overwrite " + dir + ": it is not a directory");
            return;
        }

        File ignore = new File(dir, ".gitignore");
        if (!ignore.exists()) {
            FileUtils.createFile(ignore);
        } else if (!ignore.isFile()) {
            Preconditions.log().warn("Unable to overwrite " + ignore + ": it is not a file");
            return;
        }

        writeIgnoreFile(ignore, value);
    }

    private boolean isIgnoreProperty(String propName, SVNPropertyValue propValue) {
        if (!"svn:ignore".equals(propName)) {
            return false;
        }
        if (propValue == null) {
            return false;
        }
        if (!propValue.isString()) {
            return false;
        }
        return true;
    }

    private File getDirFile(String dirPath) {
        return this.context.getLayout().locate(dirPath);
    }

    private void writeIgnoreFile(File ignore, SVNPropertyValue value) {
        try {
            // The writer is opened with append set to false, so any earlier content is replaced
            // rather than added to.
            PrintWriter writer = new PrintWriter(new FileWriter(ignore, false));
            try {
                writeIgnoreLines(writer, value);
            } finally {
                FileUtils.closeQuietly(writer);
            }
        } catch (IOException e) {
            throw rethrowInUnchecked(e);
        }
    }

    @SuppressWarnings("WeakerAccess")
    private void writeIgnoreLines(PrintWriter output, SVNPropertyValue value) {
        // The file is already truncated by this point, so a null or empty value leaves an empty
        // .gitignore.
        String ignoreStr = value.getString();
        if (ignoreStr == null) {
            return;
        }
        if (ignoreStr.length() == 0) {
            return;
        }

        String[] ignoreLines = ignoreStr.split("\n");
        for (String ignoreLine: ignoreLines) {
            String ignorePath= ignoreLine.trim();
            if (ignorePath.length() == 0) {
                continue;
            }
            output.print('/');
            output.println(ignorePath);
        }
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowInUnchecked(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original IOException propagates unchanged;
        // the RuntimeException return type only lets the caller write throw.
        throw (T) thrown;
    }
}
