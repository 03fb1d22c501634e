package brilavik;

import app.backup.sync.GitObjectId;
import app.svn.branch.GitSvnBridge2;

import java.util.List;

/**
 * Loads the parents of a commit node from the repository, first parent first.
 */
public class CommitGraph {
  private final GitSvnBridge2 bridge;

  public CommitGraph(GitSvnBridge2 bridge) {
    this.bridge = bridge;
  }

  public List parentsOf(GitObjectId commit) {
    return new CommitNode(this, bridge.parseCommit(commit)).getParentNodes();
  }
}
