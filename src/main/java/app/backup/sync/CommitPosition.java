package app.backup.sync;

/**
 * A Subversion location at a revision; -1 stands for the latest revision.
 */
public final class CommitPosition {
    private final SvnLocation location;
    private final long revision;

    private CommitPosition(SvnLocation location, long revision) {
        this.location = location;
        this.revision = revision;
    }

    public static CommitPosition ofAt(SvnLocation location, long revision) {
        return new CommitPosition(location, revision);
    }

    public SvnLocation getCommit() {
        return location;
    }

    public long getPosition() {
        return revision;
    }
}
