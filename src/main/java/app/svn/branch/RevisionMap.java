/*
 * Interface mapping numeric revisions to commit ids, with first and last revision bounds, lookups
 * at a revision or within a range, stepping to the next revision, containment checks and a refresh
 * hook.
 */
package app.svn.branch;

import java.util.List;

import app.backup.sync.GitObjectId;

public interface RevisionMap {
    long getFirstRevision();

    long getLastRevision();

    GitObjectId getHeadCommit();

    GitObjectId getCommitAt(long rev);

    GitObjectId findCommit(long startRev, long length);

    GitObjectId findCommitBefore(long startRev, long length);

    long nextRevision(long startRev, long length);

    long rangeLength(long startRev, long rangeLength);

    boolean containsCommit(GitObjectId objectId, long toRevision);

    long[] getAllRevisions();

    List getRevisionRange(long start, long end);

    void refresh();
}
