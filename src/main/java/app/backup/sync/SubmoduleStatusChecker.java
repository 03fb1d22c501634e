/*
 * Reads the submodule entries from the root of the mirror's layout and pairs each with a status.
 * The full check runs its tests in order and stops at the first that fails: a repository at the
 * path, an svn remote of the entry's name, a remote root equal to the entry's resolved location, a
 * HEAD, and a HEAD on the main branch. Each opened submodule mirror is closed before the next one.
 */
package app.backup.sync;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.lib.RepositoryCache;
import org.eclipse.jgit.util.FS;

import app.process.errors.MetadataException;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.MirrorLocation;
import app.svn.branch.SvnId;
import app.svn.branch.SubmoduleChange;
import app.svn.branch.SubmoduleEntry;
import app.svn.branch.SvnRemoteConfig;

/**
 * Lists the svn submodules of a mirror, each with its status; without a full check every status
 * is UNKNOWN and no submodule mirror is opened.
 */
public class SubmoduleStatusChecker extends BaseOperation {
    /**
     * This must be set before run; changing it later does not alter a list already built.
     */
    private boolean fullCheck;

    private List<CheckedSubmodule> submodules;

    public SubmoduleStatusChecker(GitSvnBridge2 bridge) {
        super(bridge);
    }

    public void setFullCheck(boolean fullCheck) {
        this.fullCheck = fullCheck;
    }

    /**
     * The submodules in the order of the submodules file; null before the run.
     */
    public List<CheckedSubmodule> getSubmodules() {
        return submodules;
    }

    @Override
    protected void runTask(ProgressMonitor pm) {
        final MirrorLocation location = new MirrorLocation(bridge, true);
        // A fresh list is built on each run, so running again replaces the earlier results instead
        // of adding to them.
        submodules = new ArrayList<CheckedSubmodule>();
        for (SubmoduleEntry entry : SubmoduleChange.read(bridge.getLayout().getRoot(), bridge)) {
            submodules.add(new CheckedSubmodule(entry, fullCheck ? check(entry, location) : SubmoduleStatus.UNKNOWN));
        }
    }

    private SubmoduleStatus check(SubmoduleEntry entry, MirrorLocation location) {
        final File dir = bridge.getLayout().locate(entry.getPath());
        // A path the layout cannot place counts as not initialized, the same as a path without a
        // .git repository.
        if (dir == null || !RepositoryCache.FileKey.isGitRepository(new File(dir, ".git"), FS.DETECTED)) {
            return SubmoduleStatus.NOT_INITIALIZED;
        }
        final GitSvnBridge2 sub = bridge.withDirectory(dir);
        try {
            // An entry without a remote name cannot match any remote and ends up UNSUPPORTED.
            final SvnRemoteConfig remote = entry.getRemoteName() == null ? null
                    : sub.getRemoteConfig().findRemote(entry.getRemoteName());
            if (remote == null) {
                return SubmoduleStatus.UNSUPPORTED;
            }
            final SvnLocation url;
            try {
                url = entry.getSvnLocation().resolveUrl(location, entry.getOwnerUrl());
            } catch (MetadataException e) {
                return SubmoduleStatus.UNKNOWN;
            }
            // Both sides drop a trailing slash first, so a root ending in "/repo/" equals one
            // ending in "/repo".
            if (!remote.getRootUrl().normalize().equals(url.normalize())) {
                return SubmoduleStatus.URL_MISMATCH;
            }
            final GitObjectId head = sub.findObject(RefName.HEAD_REF);
            if (head == null) {
                return SubmoduleStatus.NO_HEAD;
            }
            // Only a HEAD that is an svn commit tells its branch; local commits on top keep OK.
            final SvnId svnCommit = sub.getMetadataStore().loadMetadata(head);
            // An entry without a main branch skips this test.
            if (svnCommit != null && entry.getMainBranch() != null) {
                final BranchPattern branch = svnCommit.getBranchFor(remote);
                // Branches are compared by path only.
                if (branch == null || !branch.getPath().equals(entry.getMainBranch().getPath())) {
                    return SubmoduleStatus.SWITCHED;
                }
            }
            return SubmoduleStatus.OK;
        } finally {
            sub.close();
        }
    }
}
