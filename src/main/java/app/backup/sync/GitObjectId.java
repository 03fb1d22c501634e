package app.backup.sync;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectId;

/**
 * An immutable git object id (commit, tree, blob or tag). Equal ids give equal values; the string
 * form is the 40-hex name.
 */
public final class GitObjectId {
    private final ObjectId id;

    private GitObjectId(ObjectId id) {
        this.id = id;
    }

    /** The value of an id, or null for a null id. */
    public static GitObjectId of(AnyObjectId id) {
        return id == null ? null : new GitObjectId(id.copy());
    }

    /** The zero id, the "old" side of a ref that did not exist. */
    public static GitObjectId empty() {
        return new GitObjectId(ObjectId.zeroId());
    }

    /** The id of a value, or null for null. */
    public static ObjectId toObjectId(GitObjectId value) {
        return value == null ? null : value.id;
    }

    public ObjectId getObjectId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GitObjectId && id.equals(((GitObjectId) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id.name();
    }
}
