package brilavik;

import app.backup.sync.GitObjectId;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Equality and hash use only the commit id, so nodes compare equal whether or not their parents
 * are loaded and whichever graph they came from.
 */
public class CommitNode {
  private final GitObjectId commit;
  private List parentNodes;
  private CommitGraph graph;

  /**
   * Parents load lazily from the graph on first access.
   */
  CommitNode(CommitGraph graph, GitObjectId commit) {
    this.graph = graph;
    this.commit = commit;
    this.parentNodes = null;
  }

  CommitNode(CommitGraph graph, RevCommit commit) {
    this.graph = graph;
    this.commit = GitObjectId.of(commit.copy());
    // Parents are built now from the RevCommit. Each uses the id-only constructor, so their own
    // parents load lazily.
    this.parentNodes = computeParents(commit);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    CommitNode that = (CommitNode) o;

    if (commit != null ? !commit.equals(that.commit) : that.commit != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    return commit != null ? commit.hashCode() : 0;
  }

  @Override
  public String toString() {
    return commit.toString();
  }

  public GitObjectId getCommit() { return commit; }

  public List getParentNodes() {
    if (parentNodes == null) {
      this.parentNodes = loadParents();
    }

    return parentNodes;
  }

  public int getParentCount() { return getParentNodes().size(); }

  public CommitNode getParent(int index) {
    // Indices at or above the count give null. Negative indices are not checked here.
    if (index >= getParentCount()) {
      return null;
    }

    return (CommitNode) getParentNodes().get(index);
  }


  public List computeParents(RevCommit commit) {
    List parents = new ArrayList(commit.getParentCount());

    if (commit.getParentCount() > 0) {
      for (RevCommit parent : commit.getParents()) {
        parents.add(new CommitNode(this.graph, GitObjectId.of(parent.copy())));
      }
    }

    return parents;
  }

  public boolean isMerge() { return getParentCount() > 1; }

  private List loadParents() {
    return graph.parentsOf(getCommit());
  }
}
