package app.svn.errors;

/**
 * Known Subversion issues a fetch error can come from.
 */
public enum IssueCode {
    /** The error looks like Subversion issue 4129, but the revision is not known yet. */
    MAYBE_ISSUE4129,
    /** The repository is corrupted by Subversion issue 4129. */
    ISSUE4129
}
