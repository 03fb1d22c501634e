/*
 * Holds RefCommits in a hash set and answers lookups by scanning every entry. find returns the
 * highest-index entry on a ref at or below a given index. findSuccessor returns the lowest-index
 * entry on the same ref above a given one. Both return null when nothing matches. Example: with
 * entries on r at 2, 5 and 9, find(r, 6) gives 5 and findSuccessor of r@5 gives 9.
 */
package brilavik;

import app.backup.sync.RefCommit;
import app.backup.sync.RefName;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class CommitSet {
  private final Set entries;

  public CommitSet() {
    this.entries = new HashSet();
  }

  public void add(RefCommit refCommit) { this.entries.add(refCommit); }

  public RefCommit find(RefName ref, int index) {
    RefCommit foundCommit = null;

    for (RefCommit commit : (Set<RefCommit>) entries)  {
      boolean sameRef = matches(commit, ref, index);
      boolean foundCommitIsNewer = foundCommit != null && foundCommit.getIndex() >= commit.getIndex();

      if (!sameRef) continue;
      if (foundCommitIsNewer) continue;

      foundCommit = commit;
    }

    return foundCommit;
  }

  private boolean matches(RefCommit commit, RefName ref, int index) {
    return commit.getRef().equals(ref) && commit.getIndex() <= index;
  }

  /**
   * The view is read-only but backed by the set, so later adds show through it.
   */
  public Collection getAll() {
    return Collections.unmodifiableCollection(entries);
  }

  public RefCommit findSuccessor(RefCommit prev) {
    RefName ref = prev.getRef();
    RefCommit next = null;

    for (RefCommit commit : (Set<RefCommit>) entries)  {
      boolean sameRef = commit.getRef().equals(ref);
      boolean isNewer = commit.getIndex() > prev.getIndex();
      boolean nextCommitIsNewer = next != null && next.getIndex() <= commit.getIndex();

      if (!sameRef) continue;
      if (!isNewer) continue;
      if (nextCommitIsNewer) continue;

      next = commit;
    }

    return next;
  }
}
