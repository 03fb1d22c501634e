/*
 * Interface that looks up and stores commit ids by branch pattern and revision number; DEFAULT is
 * one shared DefaultResolver.
 */
package app.svn.branch;

import app.backup.sync.BranchPattern;
import app.backup.sync.GitObjectId;

/**
 * Maps SVN revisions to object ids.
 */
public interface RevisionResolver {
    RevisionResolver DEFAULT = new DefaultResolver();
    GitObjectId resolveRevision(BranchPattern rootPattern, long revNo);
    void storeRevision(GitObjectId objectId, BranchPattern rootPattern, long svnRev);
}
