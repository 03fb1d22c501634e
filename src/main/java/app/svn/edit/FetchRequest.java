package app.svn.edit;

import app.svn.branch.DirCacheState;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.common.io.CloseGuard;
import app.backup.sync.Counter;

/**
 * The settings an EditSession2 builds its per-revision context and fetch editor from.
 */
class FetchRequest {
    GitSvnBridge2 target;
    DirCacheState repo;
    boolean revision;
    boolean keepLog;
    boolean trackCommits;
    boolean rangeCache;
    CloseGuard lookupCache;
    CommitPolicy policy;
    boolean mode;
    String pathPrefix;
    boolean storeTags;
    Counter receivedFiles;
}
