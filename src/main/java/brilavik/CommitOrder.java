/*
 * Orders RefCommits so that each one comes after the dependencies DependencyMap gives for it. A
 * depth-first walk on an explicit stack produces this order. reduce() then keeps only the last
 * entry of each run of consecutive entries on the same ref. Placement is checked through
 * containsNewer, which looks for an entry on the same ref with an index at or below the given one.
 */
package brilavik;

import app.backup.sync.RefCommit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Stack;

public class CommitOrder {
  private final List order;
  private final DependencyMap dependencies;

  public static CommitOrder create(CommitSet commits, DependencyMap dependencies) {
    List order = sortTopologically(commits.getAll(), dependencies);
    return new CommitOrder(order, dependencies);
  }

  public CommitOrder(List order, DependencyMap dependencies) {
    this.order = order;
    this.dependencies = dependencies;
  }

  public List getOrder() { return order; }

  public CommitOrder reduce() {
    List order = dedupeByRef(getOrder());
    return new CommitOrder(order, this.dependencies);
  }

  public Collection getDependencies(RefCommit commit) {
    return this.dependencies.getDependencies(commit);
  }

  /**
   * Each outer commit is pushed, and the top of the stack is then examined. Any unplaced
   * dependencies are pushed above it. Once none remain, the commit is appended unless already
   * covered, and then popped.
   */
  private static List sortTopologically(Collection commits, DependencyMap dependencies) {
    List order = new ArrayList();
    Stack queue = new Stack();

    for (RefCommit commit : (Collection<RefCommit>) commits) {
      queue.push(commit);

      while (queue.size() > 0) {
        RefCommit ref = (RefCommit) queue.peek();
        boolean allDependenciesCommited = true;

        for (RefCommit dependency : (Collection<RefCommit>) dependencies.getDependencies(ref)) {
          if (containsNewer(order, dependency)) continue;
          allDependenciesCommited = false;
          queue.push(dependency);
        }

        if (allDependenciesCommited) {
          // A commit can be reached both as a dependency and from the outer loop, so this check
          // keeps it from being added twice.
          if (!containsNewer(order, ref)) {
            order.add(ref);
          }

          // pop from queue
          queue.pop();
        }
      }
    }

    return order;
  }

  /**
   * Example: with (r, 2) already ordered, item (r, 5) counts as placed because 2 <= 5, but item
   * (r, 1) does not.
   */
  private static boolean containsNewer(List list, RefCommit item) {
    for (Object child : list) {
      RefCommit test = (RefCommit) child;
      if (test.getRef().equals(item.getRef()) && test.getIndex() <= item.getIndex()) {
        return true;
      }
    }

    return false;
  }

  /**
   * Example: [a1, a2, b1, a3] gives [a2, b1, a3]. a2 is added when b1 arrives, b1 when a3 arrives,
   * and a3 after the loop.
   */
  private static List dedupeByRef(List list) {
    RefCommit lastItem = null;
    List result = new ArrayList();

    for (Object ref : list) {
      RefCommit commit = (RefCommit) ref;

      if (lastItem != null && !lastItem.getRef().equals(commit.getRef())) {
        result.add(lastItem);
      }

      lastItem = commit;
    }

    if (lastItem != null) {
      result.add(lastItem);
    }

    return result;
  }
}
