package app.svn.branch;

import java.util.List;

import app.backup.sync.FilePath;

/**
 * Maps SVN revision numbers to commit ids. refresh reloads the mapping.
 */
public interface RevisionMap {
    long getFirstRevision();

    long getLastRevision();

    FilePath getHeadCommit();

    FilePath getCommitAt(long rev);

    FilePath findCommit(long startRev, long length);

    FilePath findCommitBefore(long startRev, long length);

    long nextRevision(long startRev, long length);

    long rangeLength(long startRev, long rangeLength);

    boolean containsCommit(FilePath objectId, long toRevision);

    long[] getAllRevisions();

    List getRevisionRange(long start, long end);

    void refresh();
}
