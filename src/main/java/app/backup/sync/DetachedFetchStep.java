package app.backup.sync;

/**
 * The steps of a detached fetch, in the order it takes them; the step reached is saved in the svn
 * state so a later run continues from it.
 */
public enum DetachedFetchStep {
    NOT_STARTED,
    DETACHED_CHECKOUT,
    DETACHED_FETCH,
    DETACHED_JOIN,
    FINISHED
}
