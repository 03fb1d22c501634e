package app.backup.sync;

/**
 * Hands each branch that a FetchTask reports to the fetch command's walk.
 */
class FetchCallback {
    private final SvnFetchCommand command;

    FetchCallback(SvnFetchCommand command) {
        this.command = command;
    }

    void onEntry(RemoteName remote, GitObjectId commit, BranchPattern branch, long revision) {
        command.fetchRevisions(remote, commit, branch, revision);
    }
}
