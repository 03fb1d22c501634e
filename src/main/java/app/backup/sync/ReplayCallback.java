package app.backup.sync;

import app.svn.branch.GitSvnBridge2;
import app.svn.branch.RemoteConfigBuilder;

/**
 * Forwards each entry to configureSubmodule with the fixed replay arguments. Only target, copyRef,
 * remote and revision are taken from the call.
 */
class ReplayCallback implements EntryCallback {
    final RemoteConfigBuilder replayRevision;

    final SubmoduleStatus replayState;
    final String replayPath;
    final GitSvnBridge2 replayRepo;
    final boolean[] replayDone;

    final SubmoduleConfigurator replayTask;

    ReplayCallback(SubmoduleConfigurator replayPatterns,
                   RemoteConfigBuilder replayRevision,
                   SubmoduleStatus replayState,
                   String replayPath,
                   GitSvnBridge2 replayRepo,
                   boolean[] replayDone) {
        this.replayTask = replayPatterns;
        this.replayRevision = replayRevision;
        this.replayState = replayState;
        this.replayPath = replayPath;
        this.replayRepo = replayRepo;
        this.replayDone = replayDone;
    }

    public void onEntry(PathFilter2 target, RefName treeish, FilePath copyPath,
                        long copyRef, boolean uuidFetch, BranchPattern remote,
                        long revision, boolean since, boolean fetch) {
        this.replayTask.configureSubmodule(replayRevision, replayState, target,
                copyRef, remote, revision, replayPath, replayRepo);
        // replayDone is a one-element array shared with the creator, so the creator can see that
        // at least one entry arrived. It is never reset here.
        this.replayDone[0] = true;
    }
}
