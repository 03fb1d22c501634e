package app.svn.branch;

import app.backup.sync.AutoCrlfSetting;
import app.backup.sync.SvnLocation;
import app.backup.sync.RemoteName;
import app.backup.sync.RefName;
import app.process.errors.RepositoryException;


import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * The svn side of one remote of a mirror: its session (fetching from the remote's root URL), the
 * repository's root, head and uuid, and what has been fetched, kept in the mirror's svn state
 * under [remote-state "&lt;remote&gt;"].
 */
public class SvnRemote {
    private final SvnRemoteConfig config;
    private final GitSvnBridge2 bridge;
    private final SvnSessionCache cache;

    public SvnRemote(SvnRemoteConfig config, GitSvnBridge2 bridge, SvnSessionCache cache) {
        this.config = config;
        this.bridge = bridge;
        this.cache = cache;
    }

    public SvnRemoteConfig getSvnRemoteConfig() {
        return config;
    }

    /** The remote's name, the key of its state. */
    public RemoteName getRemoteName() {
        return config.getRemoteName();
    }

    /** The URL fetched from. */
    public SvnLocation getUrl() {
        return config.getRootUrl();
    }

    /** The cached session at the remote's URL. */
    public SVNRepository getRepository() {
        return openRepository(getUrl(), true);
    }

    public SVNRepository openRepository(SvnLocation url, boolean cached) {
        return cache.openRepository(url, cached);
    }

    /** The root URL of the svn repository. */
    public SvnLocation getRootUrl() {
        try {
            return SvnLocation.fromUrl(getRepository().getRepositoryRoot(true));
        } catch (SVNException e) {
            throw RepositoryException.wrap(e);
        }
    }

    /** The path of the remote's URL below the repository root, without leading slash. */
    public String getBasePath() {
        String root = getRootUrl().getPath();
        String path = getUrl().getPath();
        String relative = path.startsWith(root) ? path.substring(root.length()) : path;
        return relative.startsWith("/") ? relative.substring(1) : relative;
    }

    public long getHeadRevision() {
        try {
            return getRepository().getLatestRevision();
        } catch (SVNException e) {
            throw RepositoryException.wrap(e);
        }
    }

    /** The last fetched revision, -1 when none. */
    public long getEndRevision() {
        return state().getLong(FetchState.REMOTE_STATE, name(), "fetched", -1);
    }

    /** The last committed revision of a path-based remote, -1 when none. */
    public long getRecordedRevision() {
        return state().getLong(FetchState.REMOTE_STATE, name(), "committed", -1);
    }

    public long getRevisionCount() {
        return Math.max(0, Math.max(getEndRevision(), getRecordedRevision()));
    }

    public void setRevisionFetched(long revision) {
        record("fetched", revision);
    }

    public void setRevisionCommitted(long revision) {
        record("committed", revision);
    }

    /** Drops the pending mark of a fetch that did not finish. */
    public void clearPending() {
        update("pending", null);
    }

    /** The uuid of the svn repository: the one recorded, else the server's; null when unknown. */
    public String getUuid() {
        String uuid = state().getString(FetchState.REMOTE_STATE, name(), "uuid");
        if (uuid != null) {
            return uuid;
        }
        try {
            return getRepository().getRepositoryUUID(true);
        } catch (SVNException e) {
            return null;
        }
    }

    /** The uuid that the history of this remote is recorded under: rewriteUUID, else getUuid. */
    public String getEffectiveUuid() {
        String uuid = config.getRewriteUuid() != null ? config.getRewriteUuid() : getUuid();
        if (uuid == null) {
            throw new RepositoryException("Unable to fetch uuid of SVN repository " + getUrl());
        }
        return uuid;
    }

    /** Records uuid; written by flush. */
    public void setUuid(String uuid) {
        state().load();
        state().setString(FetchState.REMOTE_STATE, name(), "uuid", uuid);
    }

    /** Forgets the recorded uuid; written by flush. */
    public void clearUuid() {
        state().load();
        state().unset(FetchState.REMOTE_STATE, name(), "uuid");
    }

    public void flush() {
        state().save();
    }

    public RevisionMap getRevisionMap(RefName ref) {
        return new BranchRevisionMap(bridge.getMetadataStore(), getEffectiveUuid(), ref.getName());
    }

    public AutoCrlfSetting getAutocrlf() {
        return bridge.getEolSetting();
    }

    private void record(String key, long revision) {
        update(key, Long.toString(revision));
    }

    private void update(String key, String value) {
        FetchState state = state();
        // Reread first: other FetchState instances may have written the file since.
        state.load();
        if (value == null) {
            state.unset(FetchState.REMOTE_STATE, name(), key);
        } else {
            state.setString(FetchState.REMOTE_STATE, name(), key, value);
            state.unset(FetchState.REMOTE_STATE, name(), "pending");
        }
        state.save();
    }

    private FetchState state() {
        return bridge.getSvnState();
    }

    private String name() {
        return config.getRemoteName().toString();
    }
}
