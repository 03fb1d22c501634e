/*
 * Runs a full status check of the mirror's svn submodules. For each one marked NOT_INITIALIZED, it
 * resolves the entry's location against the mirror's own location and hands it to a
 * DelegatingHandler built around this task and the mirror's layout. Visit opens a bridge on the
 * submodule directory, initializes it with the entry's remote, location and branch layout, and
 * then closes it.
 */
package app.backup.sync;

import java.io.File;

import app.process.errors.RepositoryException;
import app.svn.branch.AdminFileLocator;
import app.svn.branch.BranchLayout;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.MirrorLocation;
import app.svn.branch.SubmoduleEntry;
import app.svn.branch.SvnRemoteConfig;

/**
 * Creates the mirror of each svn submodule that has none yet: a repository at the submodule path
 * with the entry's remote, location and layout, ready for SubmoduleUpdateOperation to fetch.
 */
public class SubmoduleInitTask extends BaseOperation implements SubmoduleProcessor {

    public SubmoduleInitTask(GitSvnBridge2 bridge) {
        super(bridge);
    }

    @Override
    protected void runTask(ProgressMonitor pm) {
        final SubmoduleStatusChecker query = new SubmoduleStatusChecker(bridge);
        // Without the full check every status is UNKNOWN, so no submodule would match
        // NOT_INITIALIZED.
        query.setFullCheck(true);
        query.run(pm);
        final MirrorLocation location = new MirrorLocation(bridge, true);
        final SubmoduleVisitor visitor = new DelegatingHandler(this, pm, bridge.getLayout());
        for (CheckedSubmodule submodule : query.getSubmodules()) {
            if (submodule.getStatus() == SubmoduleStatus.NOT_INITIALIZED) {
                final SubmoduleEntry entry = submodule.getEntry();
                visitor.visit(submodule, entry, entry.getSvnLocation().resolveUrl(location, entry.getOwnerUrl()));
            }
        }
    }

    public void visit(CheckedSubmodule submodule, SubmoduleEntry entry, ProgressMonitor monitor, AdminFileLocator layout,
                      SvnLocation url) {
        final File dir = layout.locate(entry.getPath());
        // A path the layout cannot place stops the whole run with an exception instead of skipping
        // that submodule.
        if (dir == null) {
            throw new RepositoryException("Attempting to access to " + entry.getPath() + ", not initializing such submodule");
        }
        // An entry without its own branch layout gets BranchLayout.INITIAL.
        final BranchLayout branches = entry.getBranches() == null ? BranchLayout.INITIAL : entry.getBranches();
        final GitSvnBridge2 sub = bridge.withDirectory(dir);
        try {
            sub.initialize(SvnRemoteConfig.create(url, entry.getRemoteName(), branches, false), false,
                    bridge.isCompatibilityMode(), null, bridge.getEolSetting());
        } finally {
            // The bridge is closed in finally, so it is released even when initialization throws.
            sub.close();
        }
    }
}
