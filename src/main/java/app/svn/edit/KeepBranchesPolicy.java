package app.svn.edit;

import app.backup.sync.BranchPattern;
import app.svn.branch.SvnRemote;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.LogRevision;

import java.util.List;

/**
 * Asks for a commit on branches but not on tags, so a tag equal to its single parent reuses that parent.
 */
class KeepBranchesPolicy implements CommitPolicy { public boolean shouldCommit(GitSvnBridge2 target, SvnRemote repo, BranchPattern current, LogRevision revision, List inferred, boolean tag) { return !tag; } }
