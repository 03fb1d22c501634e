package app.svn.branch;

import app.backup.sync.BranchPattern;
import app.backup.sync.FilePath;

/**
 * Maps SVN revisions to object ids.
 */
public interface RevisionResolver {
    /**
     * A single shared DefaultResolver, created when the interface is initialized.
     */
    RevisionResolver DEFAULT = new DefaultResolver();
    FilePath resolveRevision(BranchPattern rootPattern, long revNo);
    void storeRevision(FilePath objectId, BranchPattern rootPattern, long svnRev);
}
