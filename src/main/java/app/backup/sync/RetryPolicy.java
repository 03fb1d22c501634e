package app.backup.sync;

/**
 * How often a fetch retries after a transient failure. Each fetch works on its own copy, so
 * DEFAULT itself never runs out.
 */
public class RetryPolicy {
    /** Up to five attempts in a row without progress. */
    public static final RetryPolicy DEFAULT = new RetryPolicy(5);

    private final int attempts;
    private int left;

    private RetryPolicy(int attempts) {
        this.attempts = attempts;
        this.left = attempts;
    }

    public static RetryPolicy attempts(int attempts) {
        return new RetryPolicy(attempts);
    }

    /** A fresh policy with the same number of attempts. */
    public RetryPolicy copy() {
        return new RetryPolicy(attempts);
    }

    public boolean hasMore() {
        return left > 0;
    }

    /** An attempt made progress: the full budget is available again, less the attempt just failed. */
    public void reset() {
        left = attempts - 1;
    }

    /** An attempt failed without progress: one attempt fewer remains. */
    public void backOff() {
        left--;
    }
}
