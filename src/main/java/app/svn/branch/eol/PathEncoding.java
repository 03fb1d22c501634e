package app.svn.branch.eol;

/**
 * How an svn path is named on the local file system. NONE keeps the path as it is.
 */
public class PathEncoding {
    public static final PathEncoding NONE = new PathEncoding();

    public String mapPath(String path) {
        return path;
    }
}
