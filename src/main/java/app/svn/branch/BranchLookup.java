package app.svn.branch;

import app.backup.sync.BranchPattern;

import java.util.Collection;

/**
 * Picks the remote, and then the branch of that remote, that something belongs to
 * (GitSvnBridge2.findEntryFor).
 */
public interface BranchLookup {
    SvnRemoteConfig findMatchingConfig(Collection<SvnRemoteConfig> configs);

    BranchPattern getBranchFor(SvnRemoteConfig config);
}
