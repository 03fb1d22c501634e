/*
 * Builds a RefIndex through RefIndexer, then rebuilds it so that a commit listed under several
 * refs is kept under only one of them. Refs are taken in the iteration order of the first index's
 * ref set. Each ref's list is compared with every ref already moved into the new index. For each
 * shared commit, one side's slot is set to null and later removed. The lists are the same objects
 * held by the first index, so they are changed in place, while each ref keeps its original offset.
 */
package brilavik;

import app.backup.sync.RefName;
import app.svn.branch.GitSvnBridge2;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChainSimplifier implements IndexProvider {
  private final RefIndexer indexer;

  public ChainSimplifier(GitSvnBridge2 bridge) {
    this.indexer = new RefIndexer(bridge);
  }

  public RefIndex index(Collection commits, Map mainBranches) {
    RefIndex index = this.indexer.index(commits, mainBranches);
    return reorder(index);
  }

  private RefIndex reorder(RefIndex index) {
    RefIndex newIndex = new RefIndex();

    // Earlier refs can lose commits to later ones, because pruneCrossRef may clear slots on either
    // side.
    for (RefName ref : (Set<RefName>) index.getRefs()) {
      List commits = index.findNodes(ref);
      int offset = index.getIndex(ref);

      for (RefName other : (Set<RefName>) newIndex.getRefs()) {
        List otherCommits = newIndex.findNodes(other);
        pruneCrossRef(ref, offset, commits, other, newIndex.getIndex(other), otherCommits);
        // Nulls are removed right after each pair, so the next ref compared against this list sees
        // only the commits it kept.
        removeNulls(otherCommits);
      }

      // The current ref is cleaned only after it has been compared with every placed ref, so its
      // indexes stay stable during those comparisons.
      removeNulls(commits);

      newIndex.put(ref, commits, offset);
    }

    return newIndex;
  }

  /**
   * The first shared commit of the pair sets keepA, and that choice then applies to every later
   * match between the same two refs. The break moves on to the next commit of A once a match has
   * been cleared.
   */
  private void pruneCrossRef(RefName refA,
                             int offsetA,
                             List commitsA,
                             RefName refB,
                             int offsetB,
                             List commitsB) {
    Boolean keepA = null;

    for (int iA = 0; iA < commitsA.size(); iA++) {
      for (int iB = 0; iB < commitsB.size(); iB++) {
        if (differs(commitsA, commitsB, iA, iB)) continue;

        // commits A and B are equal

        if (keepA == null) {
          keepA = preferFirst(refA, refB, iA, iB);
        }

        if (keepA) {
          clearAt(commitsB, iB);
        } else {
          clearAt(commitsA, iA);
        }

        break;
      }
    }
  }

  private boolean differs(List commitsA, List commitsB, int iA, int iB) {
    return commitsA.get(iA) == null ||
           commitsB.get(iB) == null ||
           !(((CommitNode) commitsA.get(iA)).equals(commitsB.get(iB)));
  }

  private void removeNulls(List commits) {
    Iterator i = commits.iterator();
    while (i.hasNext()) {
      Object node = i.next();
      if (node == null) {
        i.remove();
      }
    }
  }

  private void clearAt(List list, int index) {
    list.set(index, null);
  }

  /**
   * Returns true when ref A should keep the commit. Example: A at position 3 and B at position 1
   * gives 3 > 1, so A keeps it. If both are tags (-1 each), the name that sorts first keeps it.
   */
  private boolean preferFirst(RefName refA, RefName refB, int iA, int iB) {
    int importanceA = rank(refA, iA);
    int importanceB = rank(refB, iB);

    if (importanceA == importanceB) {
      return refA.getName().compareTo(refB.getName()) < 0;
    } else {
      return importanceA > importanceB;
    }
  }

  /**
   * A tag ranks -1, below any branch position, and master ranks Integer.MAX_VALUE, above all
   * others. Any other ref ranks by the commit's position in its list.
   */
  private int rank(RefName ref, int index) {
    if (ref.isTag()) {
      return -1;
    } else if (RefName.MASTER_REF.equals(ref)) {
      return Integer.MAX_VALUE;
    } else {
      return index;
    }
  }
}
