package app.sync;

/**
 * The kind of an svn editor call reported to a progress monitor.
 */
public enum EditOperation {
    DELETE_ENTRY,
    ADD_DIR,
    OPEN_DIR,
    ADD_FILE,
    OPEN_FILE,
    CHANGE_FILE_PROPERTY,
    APPLY_TEXT_DELTA
}
