/*
 * Decides through shouldCommit whether an unchanged fetched tree still gets its own commit;
 * FetchEditor passes the collected parents as inferred and whether the entry matches the tags
 * pattern.
 */
package app.svn.edit;

import app.backup.sync.BranchPattern;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.SvnRemote;
import app.svn.branch.LogRevision;

import java.util.List;

public interface CommitPolicy {
    static CommitPolicy KEEP_ALL = new KeepAllPolicy();
    static CommitPolicy KEEP_NONE = new NeverCommitPolicy();
    static CommitPolicy KEEP_DEFAULT = new KeepBranchesPolicy();

    boolean shouldCommit(GitSvnBridge2 target, SvnRemote repo, BranchPattern current, LogRevision revision, List inferred, boolean tag);
}
