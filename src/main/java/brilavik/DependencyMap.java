/*
 * Built once from a CommitSet, a RefIndex and a DependencyGraph, mapping every RefCommit to a set
 * of RefCommits that CommitOrder reads while sorting. Each graph node is translated by finding its
 * position in another ref's node list, turning that into an absolute index, and taking the
 * CommitSet entry at or below it. A node listed on no other ref, or with no such entry, is
 * dropped.
 */
package brilavik;

import app.backup.sync.RefCommit;
import app.backup.sync.RefName;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds, per commit, the commits on other refs it must follow, translated from DependencyGraph
 * nodes, and the next older commit on its own ref.
 */
public class DependencyMap {
  private final Map dependencies;

  public static DependencyMap build(CommitSet commits,
                                    RefIndex refIndex,
                                    DependencyGraph graph) {
    Map dependencies = new HashMap();

    for (RefCommit commit : (Collection<RefCommit>) commits.getAll()) {
      dependencies.put(commit, collectDependencies(commit, commits, refIndex, graph));
    }

    return new DependencyMap(dependencies);
  }

  private DependencyMap(Map dependencies) {
    this.dependencies = dependencies;
  }

  private static Set collectDependencies(RefCommit refCommit,
                                         CommitSet commits,
                                         RefIndex refIndex,
                                         DependencyGraph graph) {
    Set deps = new HashSet();
    Collection nodeDeps = graph.getDependencies(refCommit);
    // The next older commit on the same ref goes first: once ordered, this commit covers it, so its
    // dependencies must be met before this one is.
    RefCommit older = commits.findSuccessor(refCommit);
    if (older != null) {
      deps.add(older);
    }

    for (CommitNode nodeDep : (Collection<CommitNode>) nodeDeps) {
      RefCommit dep = resolveDependency(nodeDep, refCommit, commits, refIndex);

      if (dep != null) {
        deps.add(dep);
      }
    }

    return deps;
  }

  private static RefCommit resolveDependency(CommitNode nodeDep,
                                             RefCommit refCommit,
                                             CommitSet commits,
                                             RefIndex refIndex) {
    Set refs = otherRefs(refCommit.getRef(), refIndex);
    return resolveAny(nodeDep, refs, commits, refIndex);
  }

  /**
   * The first ref in the set's iteration order that yields an entry wins, and the rest are not
   * checked.
   */
  private static RefCommit resolveAny(CommitNode nodeDep, Set refs, CommitSet commits, RefIndex refIndex) {
    RefCommit dep = null;

    for (RefName ref : (Set<RefName>) refs) {
      dep = resolveInRef(nodeDep, ref, commits, refIndex);
      if (dep != null) break;
    }

    return dep;
  }

  /**
   * Example: with a ref offset of 10 and the node at position 3, find(ref, 13) returns the highest
   * entry on that ref at or below 13.
   */
  private static RefCommit resolveInRef(CommitNode nodeDep,
                                        RefName refToCheck,
                                        CommitSet commits,
                                        RefIndex refIndex) {
    List nodes = refIndex.getNodes(refToCheck);

    for (int i = 0; i < nodes.size(); i++) {
      if (((CommitNode) nodes.get(i)).equals(nodeDep)) {
        return commits.find(refToCheck, refIndex.getIndex(refToCheck) + i);
      }
    }

    return null;
  }

  /**
   * Copies the key set, because removing from the RefIndex's own key set would remove that ref
   * from its map.
   */
  private static Set otherRefs(RefName activeRef, RefIndex refIndex) {
    Set refs = new HashSet();

    refs.addAll(refIndex.getRefs());
    refs.remove(activeRef);

    return refs;
  }

  /**
   * An unknown commit gets an empty set instead of null.
   */
  public Collection getDependencies(RefCommit commit) {
    Set deps = (Set) this.dependencies.get(commit);
    return deps == null ? Collections.emptySet() : Collections.unmodifiableCollection(deps);
  }
}
