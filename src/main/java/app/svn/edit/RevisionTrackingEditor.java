package app.svn.edit;

import app.backup.sync.BranchPattern;
import app.backup.sync.GitObjectId;
import app.svn.branch.SvnRemote;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.LogRevision;
import app.svn.branch.SvnNodeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the base and current commit of the entry being edited, plus a list of merge candidate commits. All
 * three are reset at the start of each entry.
 */
public abstract class RevisionTrackingEditor extends EmptyEditor implements EditSession {
  protected final EditContext context;
  protected final GitSvnBridge2 repository;
  protected final SvnRemote remote;
  protected final List commits;
  protected LogRevision logRevision;
  protected GitObjectId baseCommit;
  protected GitObjectId currentCommit;

  public RevisionTrackingEditor(EditContext context, GitSvnBridge2 repository, SvnRemote remote) {
    this.context = context;
    this.repository = repository;
    this.remote = remote;
    commits = new ArrayList<>();
    currentCommit = null;
    baseCommit = null;
  }

  /**
   * Must be called before openEntry or addEntry, because lookupHead reads the tree index through
   * this log revision.
   */
  public void setRevision(LogRevision logRevision) {
    this.logRevision = logRevision;
  }

  public GitObjectId getBaseCommit() {
    return baseCommit;
  }

  public GitObjectId getCurrentCommit() {
    return currentCommit;
  }

  public List getMergeCandidates() {
    return commits;
  }

  @Override
  public void openEntry(BranchPattern entry, long revision) {
    reset();
    // The base is the commit at the remote's current revision in this entry's revision map.
    baseCommit = resolveCommit(entry);
    currentCommit = lookupHead(logRevision, entry);
  }

  @Override
  public void addEntry(BranchPattern entry, String path, long revsion) {
    reset();
    baseCommit = resolveCommit(entry);
    currentCommit = lookupHead(logRevision, entry);
  }

  /**
   * Prefers the current commit and falls back to the base. Returns null when neither is known.
   */
  protected GitObjectId getMergeCommit() {
    GitObjectId mergeTarget;
    if (currentCommit != null) {
      mergeTarget = currentCommit;
    } else if (baseCommit != null) {
      mergeTarget = baseCommit;
    } else {
      return null;
    }
    return mergeTarget;
  }

  protected GitObjectId lookupHead(LogRevision logRevision, BranchPattern entry) {
    // Returns null when the tree index has no node for the path, or when the node's path matches
    // no branch in the remote's branch tree.
    SvnNodeInfo info = logRevision.getChangedEntries().find(entry.getPath());
    if (info == null) {
      return null;
    }
    return findRevisionCommit(info.getPath(), info.getRevision());
  }

  protected GitObjectId resolveCommit(BranchPattern entry) {
    return remote.getRevisionMap(entry.getRefName()).getCommitAt(remote.getEndRevision());
  }

  /**
   * Runs at the start of every entry, so commits and state from one entry never leak into the
   * next.
   */
  protected void reset() {
    baseCommit = null;
    currentCommit = null;
    commits.clear();
  }

  private GitObjectId findRevisionCommit(String path, long revision) {
    if (path == null) {
      return null;
    }
    BranchPattern entry = remote.getSvnRemoteConfig().getBranchConfig().findNearestPattern(path);
    if (entry == null) {
      return null;
    }
    return remote.getRevisionMap(entry.getRefName()).getCommitAt(revision);
  }
}
