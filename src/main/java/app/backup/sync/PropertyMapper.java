package app.backup.sync;

import app.svn.branch.TrustManagerImpl;

public interface PropertyMapper {
    /**
     * Shared default instance for callers that supply no mapper.
     */
    PropertyMapper DEFAULT = new DefaultPropertyMapper();

    TrustManagerImpl mapLocation(String label, TrustManagerImpl config);

}
