/*
 * Iterates the commits of a CommitWalker, using its shared RevWalk, filter and pending start
 * commits. The constructor resets the walk, installs the filter and loads the starts, then
 * computes the first result ahead, so hasNext only checks for null. In full mode the RevWalk
 * yields the commits. In first-parent mode a deque is drained, and each commit pushes its first
 * parent to the front, so one start's chain is walked to its root before the next start begins.
 */
package app.svn.branch;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.NoSuchElementException;

import lombok.SneakyThrows;

import org.eclipse.jgit.revwalk.RevCommit;

import app.svn.branch.walk.CommitIterator;

/**
 * Walks from the walker's start commits through its filter. With firstParentOnly each start is
 * followed along its first parents only.
 */
class CommitWalkerIterator implements CommitIterator {
    private final CommitWalker walker;
    private final Iterator<RevCommit> all;
    private final Deque<RevCommit> firstParents = new ArrayDeque<RevCommit>();
    private RevCommit next;

    @SneakyThrows
    CommitWalkerIterator(CommitWalker walker) {
        this.walker = walker;
        // Resetting first clears any earlier marks on the shared walk before the filter and the
        // new starts are applied.
        walker.walk.reset();
        walker.walk.setRevFilter(walker.filter);
        if (walker.firstParentOnly) {
            for (Object c : walker.pending) {
                firstParents.add(walker.walk.parseCommit(((RevCommit) c).getId()));
            }
            // In first-parent mode, a null here makes advance drain the deque instead of the
            // RevWalk iterator.
            this.all = null;
        } else {
            for (Object c : walker.pending) {
                walker.walk.markStart(walker.walk.parseCommit(((RevCommit) c).getId()));
            }
            this.all = walker.walk.iterator();
        }
        this.next = advance();
    }

    public boolean hasNext() {
        return next != null;
    }

    public RevCommit next() {
        if (next == null) {
            throw new NoSuchElementException();
        }
        RevCommit current = next;
        next = advance();
        return current;
    }

    @SneakyThrows
    private RevCommit advance() {
        if (all != null) {
            return all.hasNext() ? all.next() : null;
        }
        while (!firstParents.isEmpty()) {
            RevCommit c = firstParents.poll();
            if (c.getParentCount() > 0) {
                // The parent is queued before the filter test, so a commit the filter rejects is
                // skipped but its chain is still followed.
                firstParents.addFirst(walker.walk.parseCommit(c.getParent(0).getId()));
            }
            // The RevWalk iterator is not used in this mode, so the walker's filter has to be
            // applied by hand here.
            if (walker.filter.include(walker.walk, c)) {
                return c;
            }
        }
        return null;
    }
}
