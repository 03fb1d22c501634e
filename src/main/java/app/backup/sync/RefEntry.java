package app.backup.sync;

/**
 * The raw full name of a git ref, as git stores it in ref files and packed-refs.
 */
public final class RefEntry {
    private final String name;

    private RefEntry(String name) {
        this.name = name;
    }

    public static RefEntry of(String name) {
        return new RefEntry(name);
    }

    public String getName() {
        return name;
    }

    public RefName toRefName() {
        return RefName.of(name);
    }
}
