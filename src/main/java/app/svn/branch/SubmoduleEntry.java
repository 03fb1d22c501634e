package app.svn.branch;

import app.backup.sync.BranchPattern;
import app.backup.sync.RemoteName;

/**
 * One svn submodule of a mirror: the mirror at path (below ownerUrl, when set) that follows the
 * svn location held in location, at revision (-1 = HEAD), with its remote, layout and main branch.
 * label is the submodule's name.
 */
public class SubmoduleEntry {
    private final String ownerUrl;
    private final String path;
    private final long revision;
    private final SubmoduleLocation location;
    private final BranchPattern mainBranch;
    private final RemoteName remote;
    private final BranchLayout branches;
    private final String label;
    private final boolean enabled;

    public SubmoduleEntry(String ownerUrl, String path, long revision, SubmoduleLocation location, BranchPattern mainBranch,
                          RemoteName remote, BranchLayout branches, String label, boolean enabled) {
        this.ownerUrl = ownerUrl;
        this.path = path;
        this.revision = revision;
        this.location = location;
        this.mainBranch = mainBranch;
        this.remote = remote;
        this.branches = branches;
        this.label = label;
        this.enabled = enabled;
    }

    public String getOwnerUrl() {
        return ownerUrl;
    }

    public String getPath() {
        return path;
    }

    public long getRevision() {
        return revision;
    }

    public SubmoduleLocation getSvnLocation() {
        return location;
    }

    public BranchPattern getMainBranch() {
        return mainBranch;
    }

    public RemoteName getRemoteName() {
        return remote;
    }

    public BranchLayout getBranches() {
        return branches;
    }

    public String getLabel() {
        return label;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        return label + " at " + path + " (" + location + ")";
    }
}
