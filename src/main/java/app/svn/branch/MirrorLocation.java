package app.svn.branch;

import java.util.Collection;

import app.backup.sync.SvnLocation;

/**
 * The svn location of a mirror, looked up once: the root of its only svn remote (its base URL
 * when useBaseUrl is set and one is configured), or null for a mirror without exactly one remote.
 */
public class MirrorLocation {
    private final GitSvnBridge2 bridge;
    private final boolean useBaseUrl;
    private SvnLocation url;
    private boolean loaded;

    public MirrorLocation(GitSvnBridge2 bridge, boolean useBaseUrl) {
        this.bridge = bridge;
        this.useBaseUrl = useBaseUrl;
    }

    public SvnLocation getSvnUrl() {
        if (!loaded) {
            Collection remotes = bridge.getRemoteConfig().getRemotes();
            if (remotes.size() == 1) {
                SvnRemoteConfig remote = (SvnRemoteConfig) remotes.iterator().next();
                url = useBaseUrl ? remote.getEffectiveRoot() : remote.getRootUrl().normalize();
            }
            loaded = true;
        }
        return url;
    }
}
