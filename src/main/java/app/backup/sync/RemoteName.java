package app.backup.sync;

/**
 * The name of an svn remote, the subsection of its config section.
 */
public final class RemoteName {
    /** The remote a new mirror gets when none is named. */
    public static final RemoteName DEFAULT = new RemoteName("svn");
    /** Every remote of a repository. */
    public static final RemoteName ALL = new RemoteName("*");

    private final String name;

    public RemoteName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RemoteName && name.equals(((RemoteName) o).name);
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
