package app.svn.branch.eol;

/**
 * How an svn path is named on the local file system. NONE keeps the path as it is.
 */
public class EolStyle {
    public static final EolStyle NONE = new EolStyle();

    public String mapPath(String path) {
        return path;
    }
}
