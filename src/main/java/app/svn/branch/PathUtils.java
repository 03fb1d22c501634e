package app.svn.branch;

import java.io.File;

import org.eclipse.jgit.transport.RefSpec;

/**
 * Helpers for svn paths: "/"-separated, relative ones without a leading slash, "" for the root.
 */
public final class PathUtils {
    /** Joins a parent and a child path; an empty side gives the other. */
    public static String joinPath(String parent, String child) {
        if (parent.length() == 0) {
            return child;
        }
        if (child.length() == 0) {
            return parent;
        }
        return (parent.endsWith("/") ? parent.substring(0, parent.length() - 1) : parent) + "/"
                + stripLeadingSlash(child);
    }

    /** The path without its last segment; "" for a one-segment path. */
    public static String parentPath(String path) {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash);
    }

    /** The last segment of a path. */
    public static String lastSegment(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String stripLeadingSlash(String path) {
        int i = 0;
        while (i < path.length() && path.charAt(i) == '/') {
            i++;
        }
        return path.substring(i);
    }

    /** Collapses repeated slashes and drops a trailing one; a leading slash stays. */
    public static String normalize(String path) {
        String result = path.replaceAll("/{2,}", "/");
        if (result.length() > 1 && result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    public static boolean samePath(String a, String b) {
        return normalize(a).equals(normalize(b));
    }

    /** Whether child lies below parent, or is parent when inclusive; "" holds every path. */
    public static boolean isNested(String child, String parent, boolean inclusive) {
        if (child.equals(parent)) {
            return inclusive;
        }
        if (parent.length() == 0) {
            return true;
        }
        return child.startsWith(parent.endsWith("/") ? parent : parent + "/");
    }

    /** The path below base, "" for base itself, or null when the path is not under base. */
    public static String relativize(String base, String path) {
        if (!isNested(path, base, true)) {
            return null;
        }
        return stripLeadingSlash(path.substring(base.length()));
    }

    /** The "/"-separated path of a file below a directory. */
    public static String relativize(File base, File file) {
        return base.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
    }

    /** The number of segments of a path. */
    public static int depthOf(String path) {
        int depth = 0;
        for (Object segment : splitPath(path)) {
            depth++;
        }
        return depth;
    }

    /** The number of leading segments two paths share. */
    public static int commonDepth(String a, String b) {
        String[] first = stripLeadingSlash(a).split("/");
        String[] second = stripLeadingSlash(b).split("/");
        int depth = 0;
        while (depth < first.length && depth < second.length && first[depth].length() > 0
                && first[depth].equals(second[depth])) {
            depth++;
        }
        return depth;
    }

    /** The first depth segments of a path. */
    public static String truncatePath(String path, int depth) {
        String result = "";
        for (String segment : splitPath(path)) {
            if (depth-- <= 0) {
                break;
            }
            result = joinPath(result, segment);
        }
        return result;
    }

    /** The segments of a path; empty segments are skipped. */
    @SuppressWarnings("unchecked")
    public static Iterable<String> splitPath(String path) {
        return new StringIterable(path);
    }

    /**
     * The ancestors of a path with at least fromDepth segments, shortest first, and the path
     * itself when inclusive. For "a/b/c" from depth 0: "", "a", "a/b".
     */
    @SuppressWarnings("unchecked")
    public static Iterable<String> ancestorsOf(String path, int fromDepth, boolean inclusive) {
        int start = 0;
        for (int depth = 0; depth < fromDepth && start < path.length(); depth++) {
            int slash = path.indexOf('/', start + 1);
            start = slash < 0 ? path.length() : slash;
        }
        return new PathRange(start, path.length(), inclusive, path);
    }

    /** Whether a refspec's source side, wildcards included, matches a ref name. */
    public static boolean matches(String refSpec, String refName) {
        return new RefSpec(refSpec).matchSource(refName);
    }

    public static int hash(String path) {
        return path.hashCode();
    }
}
