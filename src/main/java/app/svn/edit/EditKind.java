package app.svn.edit;

/**
 * Kinds of edits BufferingEditor holds back.
 */
enum EditKind {
    ADD,
    OPEN,
    CHANGE_PROPERTY
}
