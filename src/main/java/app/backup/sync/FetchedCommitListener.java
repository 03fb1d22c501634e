package app.backup.sync;

import app.svn.branch.Preconditions;

/**
 * Told of each commit a fetch writes for a branch revision.
 */
public interface FetchedCommitListener {
    /** Logs each fetched commit. */
    FetchedCommitListener DEFAULT = (commit, branch, revision) ->
        Preconditions.log().debug("r" + revision + " of " + branch.getRefName() + " is " + commit);
    /** Ignores the fetched commits. */
    FetchedCommitListener NONE = (commit, branch, revision) -> { };

    void onFetched(GitObjectId commit, BranchPattern branch, long revision);
}
