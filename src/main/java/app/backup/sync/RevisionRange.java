package app.backup.sync;

/**
 * A range of svn revisions from start to end, each bound included or excluded, walked forward
 * when start is not above end and backward otherwise, with at most limit results.
 */
public final class RevisionRange {
    private final long start;
    private final RangeMode startMode;
    private final long end;
    private final RangeMode endMode;
    private final long limit;

    public RevisionRange(long start, RangeMode startMode, long end, RangeMode endMode, long limit) {
        this.start = start;
        this.startMode = startMode;
        this.end = end;
        this.endMode = endMode;
        this.limit = limit;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    /** The mode of the start bound. */
    public RangeMode getMode() {
        return startMode;
    }

    public long getLimit() {
        return limit;
    }

    public boolean isReverse() {
        return start > end;
    }

    public boolean contains(long revision) {
        return within(revision, start, startMode) && within(revision, end, endMode);
    }

    public boolean contains(RevisionRange other) {
        return contains(other.start) && contains(other.end);
    }

    private boolean within(long revision, long bound, RangeMode mode) {
        boolean low = bound == Math.min(start, end);
        if (revision == bound) {
            return mode == RangeMode.INCLUDING;
        }
        return low ? revision > bound : revision < bound;
    }
}
