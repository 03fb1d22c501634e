package app.svn.edit;

import app.backup.sync.GitObjectId;
import app.svn.branch.LogRevision;

import java.util.List;

/**
 * Editor callbacks extended with the revision being fetched and accessors for the base commit,
 * the current commit and the merge candidates.
 */
public interface EditSession extends EditCallbacks {
    /**
     * getMergeCandidates returns a raw List, so its element type is unchecked.
     */
    public void setRevision(LogRevision revision);
    public GitObjectId getBaseCommit();
    public GitObjectId getCurrentCommit();
    public List getMergeCandidates();
}
