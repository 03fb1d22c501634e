package brilavik;

import app.backup.sync.GitObjectId;
import app.backup.sync.RefCommit;
import app.backup.sync.RefName;
import app.svn.branch.GitSvnBridge2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Indexes each ref that has send points as the newest-first list of its first-parent chain. A
 * commit index counts first-parent steps from the ref tip; the list starts at the lowest index of
 * the ref's send points and ends before the first commit already in svn, before the commit that
 * mainBranches (RefName to GitObjectId) bounds the ref with, or at a root commit.
 */
public class RefIndexer implements IndexProvider {
  private final GitSvnBridge2 bridge;
  private final CommitGraph graph;

  public RefIndexer(GitSvnBridge2 bridge) {
    this.bridge = bridge;
    this.graph = new CommitGraph(bridge);
  }

  public RefIndex index(Collection commits, Map mainBranches) {
    Map offsets = new HashMap();
    for (RefCommit commit : (Collection<RefCommit>) commits) {
      Integer offset = (Integer) offsets.get(commit.getRef());
      if (offset == null || commit.getIndex() < offset) {
        offsets.put(commit.getRef(), commit.getIndex());
      }
    }

    RefIndex index = new RefIndex();
    for (Map.Entry<RefName, Integer> entry : (Iterable<Map.Entry<RefName, Integer>>) offsets.entrySet()) {
      GitObjectId bound = mainBranches == null ? null : (GitObjectId) mainBranches.get(entry.getKey());
      List nodes = walk(bridge.requireObject(entry.getKey()), entry.getValue(), bound);
      index.put(entry.getKey(), nodes, entry.getValue());
    }
    return index;
  }

  private List walk(GitObjectId tip, int offset, GitObjectId bound) {
    List nodes = new ArrayList();
    RevCommit commit = bridge.parseCommit(tip);

    for (int i = 0; commit != null; i++) {
      GitObjectId id = GitObjectId.of(commit);
      if (id.equals(bound) || bridge.getMetadataStore().loadMetadata(id) != null) {
        break;
      }
      if (i >= offset) {
        nodes.add(new CommitNode(graph, commit));
      }
      commit = commit.getParentCount() == 0 ? null : bridge.parseCommit(GitObjectId.of(commit.getParent(0)));
    }
    return nodes;
  }
}
