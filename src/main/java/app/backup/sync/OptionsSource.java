package app.backup.sync;

import app.svn.branch.GitSvnBridge2;

import java.io.File;

import org.eclipse.jgit.util.FS;

/**
 * The environment a mirror is opened in: its file system, its config flags, and which files and
 * directories of the work tree may be written.
 */
public interface OptionsSource {
    /** The detected file system; flags from the git config; every file and directory allowed. */
    OptionsSource DEFAULT = new OptionsSource() {
        public FS getFileSystem() {
            return FS.DETECTED;
        }

        public boolean readConfigFlag(GitSvnBridge2 ctx, String section, String name, boolean defaultValue) {
            return ctx.getRepository().getConfig().getBoolean(section, name, defaultValue);
        }

        public boolean isFileAllowed(File file) {
            return true;
        }

        public boolean isDirAllowed(File dir) {
            return true;
        }
    };

    FS getFileSystem();

    /** The boolean flag section.name of the mirror, or defaultValue when it is not set. */
    boolean readConfigFlag(GitSvnBridge2 ctx, String section, String name, boolean defaultValue);

    boolean isFileAllowed(File file);

    boolean isDirAllowed(File dir);

    /** Whether svn paths are encoded as UTF-8 rather than in the platform encoding. */
    default boolean useUtf8() {
        return true;
    }

    /** Whether the file system under gitDir keeps the executable bit. */
    default boolean supportsFileMode(File gitDir) {
        return getFileSystem().supportsExecute();
    }

    /** Whether the file system under gitDir can hold symbolic links. */
    default boolean supportsSymlinks(File gitDir) {
        return getFileSystem().supportsSymlinks();
    }
}
