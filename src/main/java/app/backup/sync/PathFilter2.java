package app.backup.sync;

/**
 * The name of an svn remote, the subsection of its config section.
 */
public final class PathFilter2 {
    /** The remote a new mirror gets when none is named. */
    public static final PathFilter2 DEFAULT = new PathFilter2("svn");
    /** Every remote of a repository. */
    public static final PathFilter2 ALL = new PathFilter2("*");

    private final String name;

    public PathFilter2(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PathFilter2 && name.equals(((PathFilter2) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
