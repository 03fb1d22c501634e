package app.backup.sync;

/**
 * A send point: the commit at a position on a ref. A lower index is a newer commit.
 */
public final class RefCommit {
    private final RefName ref;
    private final int index;

    public RefCommit(RefName ref, int index) {
        this.ref = ref;
        this.index = index;
    }

    public RefName getRef() {
        return ref;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RefCommit)) {
            return false;
        }
        RefCommit other = (RefCommit) o;
        return index == other.index && ref.equals(other.ref);
    }

    @Override
    public int hashCode() {
        return ref.hashCode() * 31 + index;
    }

    @Override
    public String toString() {
        return ref + "@" + index;
    }
}
