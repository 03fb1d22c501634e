/*
 * Holds a name, a revision and an object id fixed at construction; NONE uses nulls and -1, and
 * toString prints name@revision=id.
 */
package app.backup.sync;

public class RevisionMarker {

    public static final RevisionMarker NONE = new RevisionMarker(null, -1, null);

    private String name;

    private long revision;

    private GitObjectId objectId;

    public RevisionMarker(String name, long revision, GitObjectId objectId) {
        this.name = name;
        this.revision = revision;
        this.objectId = objectId;
    }

    public String getName() {
        return this.name;
    }

    public long getRevision() {
        return this.revision;
    }

    public GitObjectId getObjectId() {
        return this.objectId;
    }

    @Override
    public String toString() {
        return getName() + "@" + getRevision() + "=" + getObjectId();
    }
}
