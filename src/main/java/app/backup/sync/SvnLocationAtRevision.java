/*
 * Pairs a location with a peg revision, built only through ofAt. Neither value is checked, so
 * whatever is passed, null included, is stored as given.
 */
package app.backup.sync;

/**
 * A Subversion location at a revision; -1 stands for the latest revision.
 */
public final class SvnLocationAtRevision {
    private final SvnLocation location;
    private final long revision;

    private SvnLocationAtRevision(SvnLocation location, long revision) {
        this.location = location;
        this.revision = revision;
    }

    public static SvnLocationAtRevision ofAt(SvnLocation location, long revision) {
        return new SvnLocationAtRevision(location, revision);
    }

    public SvnLocation getLocationUrl() {
        return location;
    }

    public long getPegRevision() {
        return revision;
    }
}
