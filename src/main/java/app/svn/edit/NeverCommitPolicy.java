/*
 * Always answers false, so FetchEditor writes no commit for an unchanged tree and reuses its
 * single parent.
 */
package app.svn.edit;

import app.backup.sync.BranchPattern;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.SvnRemote;
import app.svn.branch.LogRevision;

import java.util.List;

class NeverCommitPolicy implements CommitPolicy {
    @Override
    public boolean shouldCommit(GitSvnBridge2 target, SvnRemote repo, BranchPattern current, LogRevision revision, List inferred, boolean tag) {
        return false;
    }
}
