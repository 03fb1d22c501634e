/*
 * For each RefCommit, works out which CommitNodes outside its own ref it depends on. These are the
 * first parent of the last node in its slice of the ref, plus ancestors walked from the second and
 * later parents of merges in that slice. Nodes on the commit's own ref are then dropped. The union
 * of all sets, minus every node listed on any ref, becomes the root nodes. nodesOnNoRef is shared
 * by every commit in one compute call and caches nodes found on no ref.
 */
package brilavik;

import app.backup.sync.RefCommit;
import app.backup.sync.RefName;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.Preconditions;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class DependencyGraph {
  /**
   * Built on immutable empty collections, so it can be shared.
   */
  public static final DependencyGraph EMPTY = new DependencyGraph(Collections.emptyMap(), Collections.emptySet());

  private final Map dependencies;
  private final Set rootNodes;

  public static DependencyGraph compute(GitSvnBridge2 bridge, CommitSet commits, RefIndex refIndex) {
    Map deps = new HashMap();
    Set nodesOnNoRef = new HashSet();
    Set allDeps = new HashSet();

    for (RefCommit commit : (Collection<RefCommit>) commits.getAll()) {
      Preconditions.log().debug("Calculating dependencies for " + commit);

      Set commitDeps = collectRefDependencies(bridge, commit, commits, refIndex, nodesOnNoRef);
      commitDeps = removeRefNodes(commit, commitDeps, refIndex);

      deps.put(commit, commitDeps);
      // union adds into allDeps and returns it, leaving each commit's own set unchanged.
      allDeps = union(allDeps, commitDeps);
    }

    // What is left are nodes on no ref that some commit depends on.
    Set rootNodes = removeAllRefNodes(allDeps, refIndex);

    return new DependencyGraph(deps, rootNodes);
  }

  private static Set removeAllRefNodes(Set nodes, RefIndex refIndex) {
    for (RefName ref : (Set<RefName>) refIndex.getRefs()) {
      for (CommitNode node : (List<CommitNode>) refIndex.getNodes(ref)) {
        nodes.remove(node);
      }
    }

    return nodes;
  }

  private static Set union(Set setA, Set setB) {
    for (CommitNode node : (Set<CommitNode>) setB) {
      setA.add(node);
    }

    return setA;
  }

  private static Set removeRefNodes(RefCommit commit, Set deps, RefIndex refIndex) {
    for (CommitNode node : (List<CommitNode>) refIndex.getNodes(commit.getRef())) {
      deps.remove(node);
    }

    return deps;
  }

  /**
   * The slice runs from the commit's own position up to just before its successor's, or to the
   * list end. Example: offset 10, commit index 12 and successor index 15 scan positions 2 to 4,
   * and the tip is position 4. An empty list adds nothing.
   */
  private static Set collectRefDependencies(GitSvnBridge2 bridge,
                                     RefCommit commit,
                                     CommitSet commits,
                                     RefIndex refIndex,
                                     Set nodesOnNoRef) {
    Set deps = new HashSet();
    List commitsForRef = refIndex.getNodes(commit.getRef());
    RefCommit successor = commits.findSuccessor(commit);
    int startIndex = refIndex.getIndex(commit.getRef());
    int end = successor == null ? commitsForRef.size() : successor.getIndex() - startIndex;

    if (commitsForRef.size() > 0) {
      for (int i = commit.getIndex() - startIndex; i < end; i++) {
        CommitNode node = (CommitNode) commitsForRef.get(i);

        if (isMergeNode(node)) {
          deps = collectAncestors(deps, bridge, node, refIndex, nodesOnNoRef);
        }
      }

      deps = addTip(deps, commitsForRef, end - 1);
    }

    return deps;
  }

  /**
   * A node with no parents adds nothing.
   */
  private static Set addTip(Set deps, List commitsForRef, int index) {
    CommitNode node = (CommitNode) commitsForRef.get(index);

    if (node.getParentCount() > 0) {
      deps.add(node.getParent(0));
    }

    return deps;
  }

  /**
   * The caller passes only merges, which the state check enforces. The first parent is not walked.
   * Nodes found on some ref are added but not expanded. Nodes on no ref with stored metadata are
   * skipped and not added. Other nodes on no ref are added, and their parents are pushed.
   */
  private static Set collectAncestors(Set deps,
                                      GitSvnBridge2 bridge,
                                      CommitNode mergeCommit,
                                      RefIndex refIndex,
                                      Set nodesOnNoRef) {
    List parents = mergeCommit.getParentNodes();
    Preconditions.checkState(parents.size() > 1);

    Stack queue = new Stack();
    for (int i = 1; i < parents.size(); i++) {
      queue.push(parents.get(i));
    }

    while (queue.size() > 0) {
      CommitNode commitNode = (CommitNode) queue.pop();
      // deps already holds earlier results, so collected nodes are not walked again.
      if (deps.contains(commitNode)) continue;

      if (!isReachableFromOtherRef(refIndex, commitNode, nodesOnNoRef)) {
        boolean excluded = isExcluded(bridge, commitNode);

        if (excluded) {
          continue;
        }

        for (CommitNode commitNodeParent : (List<CommitNode>) commitNode.getParentNodes()) {
          queue.push(commitNodeParent);
        }
      }

      deps.add(commitNode);
    }

    return deps;
  }

  /**
   * Checks every ref in the index, including the commit's own. Only negative results are cached in
   * nodesOnNoRef.
   */
  private static boolean isReachableFromOtherRef(RefIndex refIndex, CommitNode commitNode, Set nodesOnNoRef) {
    if (nodesOnNoRef.contains(commitNode)) return false;

    for (RefName ref : (Set<RefName>) refIndex.getRefs()) {
      if (refIndex.getNodes(ref).contains(commitNode)) {
        return true;
      }
    }

    nodesOnNoRef.add(commitNode);

    return false;
  }

  /**
   * A node counts as excluded when the metadata store returns non-null metadata for its id.
   */
  private static boolean isExcluded(GitSvnBridge2 bridge, CommitNode commitNode) {
    return bridge.getMetadataStore().loadMetadata(commitNode.getCommit()) != null;
  }

  private static boolean isMergeNode(CommitNode commitNode) {
    return commitNode.getParentCount() > 1;
  }

  public DependencyGraph(Map dependencies, Set rootNodes) {
    this.dependencies = dependencies;
    this.rootNodes = rootNodes;
  }

  public Collection getRootNodes() {
    return Collections.unmodifiableCollection(this.rootNodes);
  }

  /**
   * An unknown commit gets an empty set instead of null.
   */
  public Collection getDependencies(RefCommit commit) {
    Set deps = (Set) this.dependencies.get(commit);
    return deps == null ? Collections.emptySet() : Collections.unmodifiableCollection(deps);
  }
}
