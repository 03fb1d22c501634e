/*
 * Holds a full git ref name as a value, so equality and hash follow the name string alone, while
 * the prefix tests sort names into branches and tags.
 */
package app.backup.sync;

/**
 * A git ref by its full name, such as "HEAD", "refs/heads/master" or "refs/tags/v1".
 */
public final class RefName {
    public static final RefName HEAD_REF = new RefName("HEAD");
    public static final RefName MASTER_REF = new RefName("refs/heads/master");

    private final String name;

    private RefName(String name) {
        this.name = name;
    }

    /**
     * Each call builds a new object, even for "HEAD", so compare refs with equals, never ==.
     */
    public static RefName of(String name) {
        return new RefName(name);
    }

    public String getName() {
        return name;
    }

    public RefEntry getRefName() {
        return RefEntry.of(name);
    }

    /** True for a local branch (refs/heads/...). */
    public boolean isBranch() {
        return name.startsWith("refs/heads/");
    }

    /**
     * A name such as "HEAD" is neither a branch nor a tag.
     */
    public boolean isTag() {
        return name.startsWith("refs/tags/");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RefName && name.equals(((RefName) o).name);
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
