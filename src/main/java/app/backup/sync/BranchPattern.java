package app.backup.sync;

import app.svn.branch.PathUtils;

/**
 * A binding of svn paths to git refs, written "svnPath:refName", such as "trunk:refs/remotes/trunk"
 * or "branches/*:refs/remotes/*". A '*' stands for one path segment, the same in both sides; a
 * pattern without one is concrete.
 */
public final class BranchPattern {
    private final String path;
    private final String ref;

    public BranchPattern(String spec) {
        int colon = spec.lastIndexOf(':');
        if (colon < 0) {
            throw new IllegalArgumentException("Branch binding " + spec + " has no ':'");
        }
        this.path = PathUtils.stripLeadingSlash(spec.substring(0, colon).trim());
        this.ref = spec.substring(colon + 1).trim();
    }

    private BranchPattern(String path, String ref) {
        this.path = path;
        this.ref = ref;
    }

    /** The svn path, relative to the remote's root. */
    public String getPath() {
        return path;
    }

    /** The ref the svn path is fetched to. */
    public RefName getRefName() {
        return RefName.of(ref);
    }

    public boolean isWildcard() {
        return path.indexOf('*') >= 0 || ref.indexOf('*') >= 0;
    }

    /** The branch name: the last segment of the svn path, or of the ref for the root path. */
    public String getName() {
        return PathUtils.lastSegment(path.length() > 0 ? path : ref);
    }

    /** The concrete pattern of an svn path, or null when the path is not one of this pattern's. */
    public BranchPattern matchPath(String svnPath) {
        return concrete(match(path, PathUtils.stripLeadingSlash(svnPath)));
    }

    /** The concrete pattern of a ref, or null when the ref is not one of this pattern's. */
    public BranchPattern matchRef(RefName refName) {
        return concrete(match(ref, refName.getName()));
    }

    /** The concrete pattern of a branch name, or null. */
    public BranchPattern matchBranch(String name) {
        if (!isWildcard()) {
            return name.equals(getName()) ? this : null;
        }
        return name.length() == 0 || name.indexOf('/') >= 0 ? null : concrete(name);
    }

    /** The ref name of an svn path of this pattern, or null. */
    public String resolvePath(String svnPath) {
        BranchPattern concrete = matchPath(svnPath);
        return concrete == null ? null : concrete.ref;
    }

    /** The part of an svn path below its branch of this pattern, or null when it has no branch here. */
    public String getRelativePath(String svnPath) {
        String relative = PathUtils.stripLeadingSlash(svnPath);
        String branch = PathUtils.truncatePath(relative, PathUtils.depthOf(path));
        if (match(path, branch) == null) {
            return null;
        }
        return PathUtils.relativize(branch, relative);
    }

    /** The branch's log of unhandled svn changes, such as empty directories, in the admin area. */
    public String getLogPath() {
        return ".git/svn/" + ref + "/unhandled.log";
    }

    /** Whether the two patterns bind one ref name each. */
    public boolean intersects(BranchPattern other) {
        return globsIntersect(ref, other.ref);
    }

    /** Whether one svn path belongs to both patterns. */
    public static boolean isAmbiguous(BranchPattern a, BranchPattern b) {
        return globsIntersect(a.path, b.path);
    }

    private BranchPattern concrete(String name) {
        if (name == null) {
            return null;
        }
        return isWildcard() ? new BranchPattern(path.replace("*", name), ref.replace("*", name)) : this;
    }

    /** The text a '*' of the pattern stands for in the value ("" without one), or null for no match. */
    private static String match(String pattern, String value) {
        String[] globs = pattern.split("/", -1);
        String[] parts = value.split("/", -1);
        if (globs.length != parts.length) {
            return null;
        }
        String captured = "";
        for (int i = 0; i < globs.length; i++) {
            int star = globs[i].indexOf('*');
            if (star < 0) {
                if (!globs[i].equals(parts[i])) {
                    return null;
                }
                continue;
            }
            String prefix = globs[i].substring(0, star);
            String suffix = globs[i].substring(star + 1);
            if (parts[i].length() <= prefix.length() + suffix.length() || !parts[i].startsWith(prefix)
                    || !parts[i].endsWith(suffix)) {
                return null;
            }
            captured = parts[i].substring(prefix.length(), parts[i].length() - suffix.length());
        }
        return captured;
    }

    private static boolean globsIntersect(String a, String b) {
        String[] first = a.split("/", -1);
        String[] second = b.split("/", -1);
        if (first.length != second.length) {
            return false;
        }
        for (int i = 0; i < first.length; i++) {
            boolean starA = first[i].indexOf('*') >= 0;
            boolean starB = second[i].indexOf('*') >= 0;
            if (starA && !starB) {
                if (match(first[i], second[i]) == null) {
                    return false;
                }
            } else if (starB && !starA) {
                if (match(second[i], first[i]) == null) {
                    return false;
                }
            } else if (!starA && !first[i].equals(second[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BranchPattern)) {
            return false;
        }
        BranchPattern other = (BranchPattern) o;
        return path.equals(other.path) && ref.equals(other.ref);
    }

    @Override
    public int hashCode() {
        return path.hashCode() * 31 + ref.hashCode();
    }

    @Override
    public String toString() {
        return path + ":" + ref;
    }
}
