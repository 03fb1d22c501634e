package app.svn.branch;

/**
 * Prepares the text stored in git objects of a mirror.
 */
public interface TextPreparer {
}
