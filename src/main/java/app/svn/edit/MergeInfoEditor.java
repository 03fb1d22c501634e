/*
 * Turns svn:mergeinfo directory properties into Git merge candidates for the entry being edited.
 * At each entry start it records a base commit (the branch's commit at the remote's end revision)
 * and a current commit (the one for the entry's changed node in the log revision). When a
 * mergeinfo value arrives, each source path is mapped to a branch and each revision range to
 * commits. The newest commit per source becomes a tip. Tips that bring commits outside the merged
 * ranges, or that another tip can reach, are dropped. The rest are appended to the inherited
 * candidate list.
 */
package app.svn.edit;

import app.backup.sync.BranchPattern;
import app.backup.sync.SvnLocation;
import app.backup.sync.GitObjectId;
import app.svn.branch.CommitUtils;
import app.svn.branch.SvnRemote;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.PathUtils;
import app.svn.branch.LogRevision;
import app.svn.branch.RemoteEntry;
import app.svn.branch.RevisionMap;
import app.svn.branch.SvnNodeInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNMergeRange;
import org.tmatesoft.svn.core.SVNMergeRangeList;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.internal.util.SVNMergeInfoUtil;

public class MergeInfoEditor extends RevisionTrackingEditor {
  /**
   * Set from getMergeCommit when a mergeinfo value arrives. walkHistory excludes its history, so
   * it must be set before collectMergeCommits runs.
   */
  private GitObjectId mergeTarget;
  /**
   * A leading repository path component stripped from mergeinfo source paths; when it is empty,
   * every source path is used as given.
   */
  private final String pathPrefix;

  public MergeInfoEditor(EditContext context, GitSvnBridge2 repository, SvnRemote remote, String pathPrefix) {
    super(context, repository, remote);
    this.pathPrefix = pathPrefix;
  }

  @Override
  public void addEntry(BranchPattern entry, String repositoryPath, long revsion) {
    // Unlike the parent version, the base stays null for an added entry, so getMergeCommit can
    // only fall back to currentCommit.
    reset();
    baseCommit = null;
    currentCommit = lookupHead(logRevision, entry);
  }

  @Override
  public void openEntry(BranchPattern entry, long revision) {
    reset();
    // A branch that this log revision deletes or marks absent gets no base commit.
    baseCommit = isMergeable(logRevision, entry) ? resolveCommit(entry) : null;
    currentCommit = lookupHead(logRevision, entry);
  }

  @Override
  public void changeDirProperty(String name, SVNPropertyValue value) throws IOException {
    // Only string values of svn:mergeinfo are handled, and nothing happens while the context is
    // disabled; a property deletion arrives as a null value and is ignored.
    if (context.isEnabled() && (value != null && value.isString()) && "svn:mergeinfo".equals(name)) {
      mergeTarget = getMergeCommit();
      if (mergeTarget == null) {
        // Without a current or base commit there is nothing to merge into, so the property is
        // dropped.
        return;
      }
      String mergeInfo = value.getString();
      collectMergeCommits(mergeInfo, repository, remote);
    }
  }

  private boolean isMergeable(LogRevision logRevision, BranchPattern entry) {
    boolean mergeable = true;

    SvnNodeInfo info = logRevision.getChangedEntries().find(entry.getPath());
    if (info != null) {
      mergeable = !info.isDeleted() && !info.isAbsent();
    }
    return mergeable;
  }

  protected void collectMergeCommits(final String mergeInfo, final GitSvnBridge2 repository, final SvnRemote remote) throws IOException {
    Map<String, SVNMergeRangeList> mergeInfoMap = null;
    try {
      mergeInfoMap = SVNMergeInfoUtil.parseMergeInfo(new StringBuffer(mergeInfo), null);
    } catch (SVNException e) {
      // Malformed mergeinfo is ignored rather than failing the edit.
      return;
    }
    GitObjectId targetTree = getMergeCommit();
    if (targetTree == null) {
      return;
    }
    // One RevWalk serves every step below and is disposed in the finally block.
    RevWalk walk = new RevWalk(repository.getRepository());
    try {
      RevCommit targetRev = CommitUtils.parseCommit(walk, targetTree.getObjectId());
      Map<GitObjectId, List<GitObjectId>> mergeSourceRanges = new HashMap<>();
      Map<GitObjectId, List<GitObjectId>> mergeTargetRanges = new HashMap<>();
      Set<GitObjectId> merged = new HashSet<>();
      // One tip per mergeinfo source path; merged collects every commit inside any listed range,
      // across all sources.
      List<RevCommit> sources = resolveMergeSources(repository, remote, mergeInfoMap, walk, mergeSourceRanges, mergeTargetRanges, merged);

      List<RevCommit> mergeCommits = new ArrayList<>();
      walkHistory(walk, sources, mergeCommits);

      List<RevCommit> reduced = new ArrayList<>();
      List<RevCommit> headCommits = CommitUtils.collectCommitIds(repository, targetRev);
      // Keep tips whose commits up to the target history are all covered by merged revisions
      for (RevCommit mergeTip : mergeCommits) {

        boolean reachedHead = false;
        boolean dominant = true;
        List<RevCommit> mergeRevs = CommitUtils.collectCommitIds(repository, mergeTip);
        for (RevCommit merge : mergeRevs) {
          for (RevCommit dest : headCommits) {
            if (merge.getId().equals(dest.getId())) {
              reachedHead = true;
              break;
            }
          }
          if (reachedHead) {
            break;
          }
          // A commit that is not yet in the target's history and lies outside every merged range
          // means the tip brings unmerged work, so the tip is dropped.
          if (!merged.contains(GitObjectId.of(merge))) {
            dominant = false;
            break;
          }
        }
        if (dominant) {
          reduced.add(mergeTip);
        }
      }

      List<RevCommit> minimal = new ArrayList<>();
      keepTips(walk, reduced, minimal);
      for (RevCommit sourceTip : minimal) {
        commits.add(GitObjectId.of(sourceTip.toObjectId()));
      }
    } finally {
      walk.dispose();
    }
  }

  // Keeps only the candidates that are not reachable from another candidate
  private void keepTips(RevWalk walk, List<RevCommit> candidates, List<RevCommit> minimal) throws IOException {
    for (RevCommit mergeTip : candidates) {
      mergeTip.reset();
    }

    // Example: with tips A and B where B descends from A, the walk from B reaches A, so A is
    // dropped; the walk from A never reaches B, so only B is kept.
    for (RevCommit mergeTip : candidates) {
      boolean reachableFromOther = false;
      for (RevCommit commit : candidates) {
        if (mergeTip.equals(commit)) {
          continue;
        }
        walk.reset();
        walk.markStart(commit);
        walk.setRevFilter(RevFilter.ALL);
        for (Iterator<RevCommit> it = walk.iterator(); it.hasNext();) {
          RevCommit reachable = it.next();
          if (mergeTip.toObjectId().equals(reachable)) {
            reachableFromOther = true;
            break;
          }
          walk.markUninteresting(reachable);
        }
      }
      if (reachableFromOther) {
        continue;
      }
      minimal.add(mergeTip);
    }
  }

  private void walkHistory(RevWalk walk, List<RevCommit> sources, List<RevCommit> mergeCommits) throws IOException {
    // Stops the walk when head is reached.
    walk.reset();
    walk.setRevFilter(RevFilter.ALL);
    walk.sort(RevSort.TOPO);
    for (RevCommit commit : sources) {
      commit.reset();
      walk.markStart(commit);
    }
    // Marking the target commit uninteresting hides its whole history, so only tips not already
    // merged into the target come out of the iterator.
    walk.markUninteresting(walk.lookupCommit(mergeTarget.getObjectId()));
    for (Iterator<RevCommit> it = walk.iterator(); it.hasNext();) {
      RevCommit merge = it.next();
      walk.markUninteresting(merge);
      // Only the source tips themselves are kept, in topological order; other commits on their
      // histories are visited but not collected.
      if (sources.contains(merge)) {
        mergeCommits.add(merge);
      }
    }
  }

  private List<RevCommit> resolveMergeSources(final GitSvnBridge2 repository, final SvnRemote remote, //
      Map<String, SVNMergeRangeList> mergeInfoMap, RevWalk walk, Map<GitObjectId, List<GitObjectId>> mergeSourceRanges, Map<GitObjectId, List<GitObjectId>> mergeTargetRanges, Set<GitObjectId> merged) {
    final List<RevCommit> mergeCommits = new ArrayList<>();
    for (Map.Entry<String, SVNMergeRangeList> entry : mergeInfoMap.entrySet()) {
      String sourcePath = entry.getKey();
      resolveSourceRanges(repository, remote, walk, mergeSourceRanges, mergeTargetRanges, mergeCommits, sourcePath, entry.getValue(), merged);
    }
    return mergeCommits;
  }

  private void resolveSourceRanges(final GitSvnBridge2 repository, final SvnRemote remote, RevWalk walk, Map<GitObjectId, List<GitObjectId>> mergeSourceRanges, Map<GitObjectId, List<GitObjectId>> mergeTargetRanges, final List<RevCommit> mergeCommits, String sourcePath, SVNMergeRangeList ranges, Set<GitObjectId> merged) {
    final List<GitObjectId> sourceCommits = new ArrayList<>();
    final List<GitObjectId> targetCommits = new ArrayList<>();

    // Example: with pathPrefix "proj", "/proj/branches/x" passes the nesting check and becomes
    // "/branches/x" once the prefix and its leading slash are removed; a source outside "/proj" is
    // skipped.
    if (pathPrefix.length() > 0) {
      if (!PathUtils.isNested(sourcePath, "/" + pathPrefix, true)) {
        return;
      }
      sourcePath = sourcePath.substring(pathPrefix.length() + 1);
    }
    // The stripped path is appended to the remote's root URL to find the branch it belongs to; a
    // path that maps to no branch is skipped.
    RemoteEntry source = repository.findRemoteEntry(SvnLocation.parse(remote.getSvnRemoteConfig().getRootUrl().toString() + sourcePath), remote.getSvnRemoteConfig());
    if (source == null) {
      return;
    }

    RevisionMap commitRevisionMap = remote.getRevisionMap(source.getPattern().getRefName());

    long maxRevSource = -1;
    GitObjectId targetCommit = null;

    for (SVNMergeRange range : ranges.getRanges()) {
      long endRevision = range.getEndRevision();
      // Mergeinfo range starts are exclusive, so a range stored as 10-15 covers revisions 11 to 15
      // and is looked up with start 11 and end 15.
      long startRevision = range.getStartRevision() + 1;
      GitObjectId targetSlice = commitRevisionMap.findCommitBefore(endRevision, startRevision);
      GitObjectId source2target = commitRevisionMap.findCommit(startRevision, endRevision);

      // Every range adds its revisions to merged, even one whose commits below cannot be found.
      merged.addAll(commitRevisionMap.getRevisionRange(startRevision, endRevision));

      if (targetSlice == null || source2target == null) {
        continue;
      }
      sourceCommits.add(source2target);
      targetCommits.add(targetSlice);

      // The range with the highest end revision decides the tip; when two ends are equal, the
      // first one seen wins.
      if (maxRevSource < endRevision) {
        maxRevSource = endRevision;
        targetCommit = targetSlice;
      }
    }
    if (maxRevSource == -1) {
      return;
    }
    RevCommit sourceTip = walk.lookupCommit(targetCommit.getObjectId());
    mergeTargetRanges.put(GitObjectId.of(sourceTip), targetCommits);
    mergeSourceRanges.put(GitObjectId.of(sourceTip), sourceCommits);
    mergeCommits.add(sourceTip);
  }
}
