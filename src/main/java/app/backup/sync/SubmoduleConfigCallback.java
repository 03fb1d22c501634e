package app.backup.sync;

import app.svn.branch.GitSvnBridge2;
import app.svn.branch.SubmoduleEntryBuilder;

/**
 * Forwards each entry to configureSubmodule with the fixed arguments. Only remote, unpushed,
 * branch and revision are taken from the call.
 */
class SubmoduleConfigCallback implements EntryCallback {
    final SubmoduleEntryBuilder builder;

    final SubmoduleStatus status;
    final String name;
    final GitSvnBridge2 bridge;
    final boolean[] reported;

    final SubmoduleConfigurator configurator;

    SubmoduleConfigCallback(SubmoduleConfigurator configurator,
                   SubmoduleEntryBuilder builder,
                   SubmoduleStatus status,
                   String name,
                   GitSvnBridge2 bridge,
                   boolean[] reported) {
        this.configurator = configurator;
        this.builder = builder;
        this.status = status;
        this.name = name;
        this.bridge = bridge;
        this.reported = reported;
    }

    public void onEntry(RemoteName remote, RefName ref, GitObjectId commit,
                        long unpushed, boolean detached, BranchPattern branch,
                        long revision, boolean tag, boolean head) {
        this.configurator.configureSubmodule(builder, status, remote,
                unpushed, branch, revision, name, bridge);
        // reported is a one-element array shared with the creator, so the creator can see that
        // at least one entry arrived. It is never reset here.
        this.reported[0] = true;
    }
}
