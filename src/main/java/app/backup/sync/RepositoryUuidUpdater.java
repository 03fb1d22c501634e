/*
 * Moves a configured Subversion remote to a new root location and brings its UUID in line with the
 * repository there. A caller must call setLocation first, because runTask does nothing while the
 * location is null. runTask compares the old URL with the new one, reads the effective and live
 * UUIDs, and saves a new remote config with the branch config and read-only flag unchanged. It
 * then sets or clears the UUID on the remote and reopens the bridge.
 */
package app.backup.sync;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;

import app.process.errors.RepositoryException;
import app.svn.branch.SvnRemote;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.RemoteRegistry;
import app.svn.branch.SvnRemoteConfig;

public class RepositoryUuidUpdater extends BaseOperation {

    private final RemoteName remote;

    private SvnLocation location;

    public RepositoryUuidUpdater(GitSvnBridge2 bridge, RemoteName remote) {
        super(bridge);
        this.remote = remote;
    }

    @Override
    protected void validate() {
    }

    @Override
    protected void runTask(ProgressMonitor pm) {
        if (this.location == null) {
            return;
        }

        RemoteRegistry cfg = bridge.getRemoteConfig();
        SvnRemoteConfig remote = cfg.getRemote(this.remote);

        SvnRemote svnRemote = bridge.newSvnRemote(remote);
        // Compared before the config changes, so flush runs only when the URL really moves.
        boolean locationChanged = !svnRemote.getUrl().equals(location);
        String effectiveUuid = readEffectiveUuid(svnRemote);
        SvnLocation url = remote.getEffectiveUrl();
        // Null when the repository at the new location can't give a UUID, because readUuid turns
        // any SVNException into null.
        String uuid = readUuid(svnRemote);

        // An effective URL equal to the new location is stored as null, and an effective uuid equal
        // to the UUID is dropped.
        if (url.equals(location)) {
            url = null;
        }
        if (uuid != null && uuid.equals(effectiveUuid)) {
            effectiveUuid = null;
        }

        cfg.addRemote(new SvnRemoteConfig(remote.getRemoteName(), location, remote
                .getBranchConfig(), url, effectiveUuid, remote.isReadOnly()));

        cfg.save(bridge, bridge.getGitConfig(), bridge.getSvnState());

        // A failed read clears the stored UUID rather than keeping the old one.
        if (uuid == null) {
            svnRemote.clearUuid();
        } else {
            svnRemote.setUuid(uuid);
        }
        if (locationChanged) {
            svnRemote.flush();
        }

        bridge.reopen();
    }

    public void setLocation(SvnLocation location) {
        this.location = location;
    }

    /**
     * Reads the root URL from the saved config, not the value given to setLocation.
     */
    public SvnLocation getLocation() {
        return bridge.getRemoteConfig().getRemote(remote).getRootUrl();
    }

    private String readUuid(SvnRemote svnRemote) {
        SVNRepository svnObject = svnRemote.openRepository(location, false);
        try {
            return svnObject.getRepositoryUUID(true);
        } catch (SVNException e) {
            return null;
        } finally {
            svnObject.closeSession();
        }
    }

    /**
     * Returns null instead of failing when no effective uuid can be read.
     */
    private String readEffectiveUuid(SvnRemote svnRemote) {
        String uuid;
        try {
            uuid = svnRemote.getEffectiveUuid();
        } catch (RepositoryException e) {
            uuid = null;
        }
        return uuid;
    }
}
