package app.backup.sync;

/**
 * Running count of the entries a fetch has received, read by the editors for their reports and by
 * the fetcher for its entry limit.
 */
public class Counter {
    private long count;

    public void increment() {
        count++;
    }

    public long snapshot() {
        return count;
    }
}
