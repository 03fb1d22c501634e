package app.svn.edit;

import app.backup.sync.BranchPattern;
import app.svn.branch.SvnRemote;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.LogRevision;

import java.util.List;

/**
 * Always asks for a commit, so every fetched revision of a branch gets its own commit.
 */
class KeepAllPolicy implements CommitPolicy {
    @Override
    public boolean shouldCommit(GitSvnBridge2 target, SvnRemote repo, BranchPattern current, LogRevision revision, List inferred, boolean tag) {
        return true;
    }
}
