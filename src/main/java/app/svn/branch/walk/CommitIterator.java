package app.svn.branch.walk;

import java.util.Iterator;

import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Iterates the commits of a history.
 */
public interface CommitIterator extends Iterator<RevCommit> {
}
