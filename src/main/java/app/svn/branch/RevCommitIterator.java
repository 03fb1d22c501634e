package app.svn.branch;

import java.util.Iterator;

import lombok.SneakyThrows;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;

import app.svn.branch.walk.CommitIterator;

/**
 * The history of a commit, newest first, read through the given walk.
 */
class RevCommitIterator implements CommitIterator {
    private final Iterator<RevCommit> commits;

    @SneakyThrows
    RevCommitIterator(RevWalk walk, RevCommit start) {
        // The start may come from another walk, so it is looked up again in this one.
        walk.markStart(walk.parseCommit(start.getId()));
        this.commits = walk.iterator();
    }

    public boolean hasNext() {
        return commits.hasNext();
    }

    public RevCommit next() {
        return commits.next();
    }
}
