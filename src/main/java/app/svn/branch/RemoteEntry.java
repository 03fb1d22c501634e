package app.svn.branch;

import app.backup.sync.BranchPattern;

/**
 * An svn remote with the concrete branch pattern that a location or commit falls in.
 */
public class RemoteEntry {
    private final SvnRemoteConfig remote;
    private final BranchPattern pattern;

    public RemoteEntry(SvnRemoteConfig remote, BranchPattern pattern) {
        this.remote = remote;
        this.pattern = pattern;
    }

    public SvnRemoteConfig getRemote() {
        return remote;
    }

    public BranchPattern getPattern() {
        return pattern;
    }
}
