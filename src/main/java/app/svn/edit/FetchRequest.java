package app.svn.edit;

import app.svn.branch.SvnRemote;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.common.io.CloseGuard;
import app.backup.sync.Counter;

/**
 * The settings a RevisionSession builds its per-revision context and fetch editor from.
 */
class FetchRequest {
    GitSvnBridge2 target;
    SvnRemote repo;
    boolean ignoreHistory;
    boolean keepMerges;
    boolean keepRenames;
    boolean includeReplace;
    CloseGuard closer;
    CommitPolicy policy;
    boolean gitSvnParentSearching;
    String pathPrefix;
    boolean storeTags;
    Counter receivedFiles;
}
