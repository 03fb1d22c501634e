package app.svn.branch;

import app.backup.sync.RefName;

import java.io.File;

/**
 * Where the files of a mirror live. A non-bare mirror keeps its git directory in root/.git, a
 * bare one in root itself. The svn admin directory (svn root) is gitDir/svn: it holds the svn
 * state file and the rev-map files, refs/.../.rev_map.&lt;uuid&gt;. Names that would leave their
 * directory give null.
 */
public class AdminFileLocator {
    private static final String REV_MAP = ".rev_map";

    private final File root;
    private final File gitDir;
    private final boolean bare;
    private boolean exists;

    private AdminFileLocator(File root, File gitDir, boolean bare) {
        this.root = root;
        this.gitDir = gitDir;
        this.bare = bare;
        refresh();
    }

    public static AdminFileLocator locate(File root) {
        return new AdminFileLocator(root, new File(root, ".git"), false);
    }

    public static AdminFileLocator locateBare(File root) {
        return new AdminFileLocator(root, root, true);
    }

    /** Whether a git repository is here; as of construction or the last refresh. */
    public boolean exists() {
        return exists;
    }

    public void refresh() {
        exists = new File(gitDir, "HEAD").isFile() && new File(gitDir, "objects").isDirectory();
    }

    public File getRoot() {
        return root;
    }

    public File getGitDir() {
        return gitDir;
    }

    public File getWorkTree() {
        return root;
    }

    public File getAdminDir() {
        return new File(gitDir, "svn");
    }

    public File getDetachedDir() {
        return new File(gitDir, "svn-detached");
    }

    public boolean isRevMapFile(File file) {
        return file.getName().startsWith(REV_MAP);
    }

    /** The path of file below the svn root, with '/' separators. */
    public String toRelativePath(File file) {
        String base = getAdminDir().getAbsolutePath() + File.separator;
        String path = file.getAbsolutePath();
        return (path.startsWith(base) ? path.substring(base.length()) : path).replace(File.separatorChar, '/');
    }

    /** The log file of a ref (gitDir/logs/&lt;ref&gt;). */
    public File logFileForRef(RefName ref) {
        return isSafe(ref.getName(), false) ? new File(gitDir, "logs/" + ref.getName()) : null;
    }

    public File refFile(RefName ref) {
        return isSafe(ref.getName(), false) ? new File(gitDir, ref.getName()) : null;
    }

    public File packedRefsFile() {
        return new File(gitDir, "packed-refs");
    }

    /** The rev-map file of a ref for the svn repository with that uuid (none when null). */
    public File locate(String refKey, String uuid) {
        if (!isSafe(refKey, false) || (uuid != null && !isSafe(uuid, false))) {
            return null;
        }
        return new File(getAdminDir(), refKey + "/" + REV_MAP + (uuid == null ? "" : "." + uuid));
    }

    /** The work-tree file of a path; null for a bare mirror. */
    public File locate(String path) {
        return !bare && isSafe(path, true) ? new File(root, path) : null;
    }

    private static boolean isSafe(String path, boolean allowEmpty) {
        if (path == null || (path.length() == 0 && !allowEmpty) || path.startsWith("/") || path.indexOf('\\') >= 0) {
            return false;
        }
        for (String segment : path.split("/", -1)) {
            if (segment.equals("..") || (segment.length() == 0 && path.length() > 0)) {
                return false;
            }
        }
        return true;
    }
}
