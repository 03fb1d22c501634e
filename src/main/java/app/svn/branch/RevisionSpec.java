package app.svn.branch;

import app.backup.sync.GitObjectId;
import app.backup.sync.RefName;

/**
 * Refers to a revision either by ref name or by object id.
 */
public class RevisionSpec {
    public static final RevisionSpec HEAD = new RevisionSpec(RefName.HEAD_REF);

    private final RefName ref;
    private final GitObjectId objectId;

    /**
     * Exactly one of ref or objectId is set. The getter for the unset one fails its not-null
     * check.
     */
    public RevisionSpec(RefName ref) {
        this.ref = ref;
        this.objectId = null;
    }

    public RevisionSpec(GitObjectId id) {
        this.ref = null;
        this.objectId = id;
    }

    public boolean hasObjectId() {
        return objectId != null;
    }

    public boolean hasNamedRef() {
        return ref != null;
    }

    public RefName getNamedRef() {
        Preconditions.checkNotNull(ref);
        return ref;
    }

    public GitObjectId getObjectId() {
        Preconditions.checkNotNull(objectId);
        return objectId;
    }

    /**
     * Shows the ref name when there is one, otherwise the object id.
     */
    public String describe() {
        return ref != null ? ref.getName() : objectId.toString();
    }

    @Override
    public String toString() {
        return describe();
    }

    public String getLabel() {
        return ref != null ? ref.getRefName().getName() : objectId.toString();
    }
}
