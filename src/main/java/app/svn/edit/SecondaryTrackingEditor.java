package app.svn.edit;

import app.svn.branch.SvnRemote;
import app.svn.branch.GitSvnBridge2;

/**
 * Tracks base and copy-source commits and, through svn:mergeinfo, the merged commits as further
 * parents.
 */
class SecondaryTrackingEditor extends MergeInfoEditor {
    SecondaryTrackingEditor(EditContext context, GitSvnBridge2 repository, SvnRemote remote, String pathPrefix) {
        super(context, repository, remote, pathPrefix);
    }
}
