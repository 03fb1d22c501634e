package app.backup.sync;

/**
 * A Subversion location at a revision; -1 stands for the latest revision.
 */
public final class CommitPosition {
    private final Commit commit;
    private final long position;

    private CommitPosition(Commit commit, long position) {
        this.commit = commit;
        this.position = position;
    }

    public static CommitPosition ofAt(Commit commit, long position) {
        return new CommitPosition(commit, position);
    }

    public Commit getCommit() {
        return commit;
    }

    public long getPosition() {
        return position;
    }
}
