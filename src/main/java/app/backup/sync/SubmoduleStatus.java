package app.backup.sync;

/**
 * The state of an svn submodule's mirror against its entry.
 */
public enum SubmoduleStatus {
    /** Its mirror is at the entry's location and HEAD on the entry's main branch. */
    OK,
    /** Not checked. */
    UNKNOWN,
    /** There is no git repository at the submodule path. */
    NOT_INITIALIZED,
    /** The mirror has nothing checked out yet. */
    NO_HEAD,
    /** The mirror's remote follows another svn location than the entry. */
    URL_MISMATCH,
    /** HEAD is on another svn branch than the entry's main branch. */
    SWITCHED,
    /** The repository at the submodule path has no svn remote of the entry's name. */
    UNSUPPORTED
}
