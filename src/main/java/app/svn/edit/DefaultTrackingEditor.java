package app.svn.edit;

import app.svn.branch.SvnRemote;
import app.svn.branch.GitSvnBridge2;

/**
 * Tracks only the branch's own base commit and the commit it was copied from; merges recorded in
 * svn:mergeinfo are not followed.
 */
class DefaultTrackingEditor extends RevisionTrackingEditor {
    DefaultTrackingEditor(EditContext context, GitSvnBridge2 repository, SvnRemote remote, String pathPrefix) {
        super(context, repository, remote);
    }
}
