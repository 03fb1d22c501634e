/*
 * Runs a full status check, then acts on each submodule in URL_MISMATCH that passes the optional
 * name and path filters. For each one it resolves the entry's location, lets the mapper replace
 * it, and relocates the mirror. Relocation runs a RepositoryUuidUpdater for the entry's remote
 * with the new location. It then writes core.autocrlf from the setting and saves the config. The
 * filters must be set before run; when both are null, every mismatched submodule is relocated.
 */
package app.backup.sync;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.lib.StoredConfig;

import app.process.errors.RepositoryException;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.MirrorLocation;
import app.svn.branch.Preconditions;
import app.svn.branch.SubmoduleEntry;
import app.svn.branch.TrustManagerImpl;

/**
 * Moves the remote of each svn submodule mirror that follows another location than its entry
 * (URL_MISMATCH) to the entry's location, as the LocationMapper maps it, and gives the mirror the
 * given line-end setting.
 */
class SubmoduleRelocator extends BaseOperation {
    private final AutoCrlfSetting autoCrlf;
    private final LocationMapper mapper;
    /**
     * Null means no filter on this field; when both filters are set, an entry must pass both.
     */
    private String targetName;
    private String targetSubmodulePath;

    SubmoduleRelocator(GitSvnBridge2 bridge, AutoCrlfSetting autoCrlf, LocationMapper mapper) {
        super(bridge);
        this.autoCrlf = autoCrlf;
        this.mapper = mapper;
    }

    /**
     * Only the submodule of this name is relocated.
     */
    public void setTargetName(String name) {
        this.targetName = name;
    }

    /**
     * Only the submodule at this path is relocated.
     */
    public void setTargetSubmodulePath(String path) {
        this.targetSubmodulePath = path;
    }

    @Override
    protected void runTask(ProgressMonitor pm) {
        final SubmoduleStatusChecker query = new SubmoduleStatusChecker(bridge);
        query.setFullCheck(true);
        query.run(pm);
        final MirrorLocation location = new MirrorLocation(bridge, true);
        for (CheckedSubmodule submodule : query.getSubmodules()) {
            final SubmoduleEntry entry = submodule.getEntry();
            // Submodules in any other status, including NOT_INITIALIZED, are left untouched.
            if (submodule.getStatus() == SubmoduleStatus.URL_MISMATCH && matches(entry)) {
                final SvnLocation url = entry.getSvnLocation().resolveUrl(location, entry.getOwnerUrl());
                // The mapper looks up by the entry's label and gets the resolved location wrapped
                // with a null second argument. Only the URL of the returned value is used.
                final TrustManagerImpl target = mapper.mapLocation(entry.getLabel(), new TrustManagerImpl(url, null));
                relocate(entry, target.getUrl(), pm);
            }
        }
    }

    private boolean matches(SubmoduleEntry entry) {
        return (targetName == null || targetName.equals(entry.getLabel()))
                && (targetSubmodulePath == null || targetSubmodulePath.equals(entry.getPath()));
    }

    private void relocate(SubmoduleEntry entry, SvnLocation url, ProgressMonitor pm) {
        // A URL_MISMATCH status means the status check already found a git repository at this
        // path.
        final File dir = bridge.getLayout().locate(entry.getPath());
        final GitSvnBridge2 sub = bridge.withDirectory(dir);
        try {
            final RepositoryUuidUpdater updater = new RepositoryUuidUpdater(sub, entry.getRemoteName());
            updater.setLocation(url);
            updater.run(pm);
            final StoredConfig config = sub.getRepository().getConfig();
            // This is written only after the remote update returns, so a failing update leaves the
            // line-end setting as it was.
            config.setBoolean("core", null, "autocrlf", GitSvnBridge2.isAutocrlf(autoCrlf));
            config.save();
            Preconditions.log().info("Relocated svn submodule \"" + entry.getLabel() + "\" to " + url);
        } catch (IOException e) {
            // A failure to save the config surfaces as a RepositoryException.
            throw RepositoryException.wrap(e);
        } finally {
            sub.close();
        }
    }
}
