package app.backup.sync;

import app.svn.branch.TrustManagerImpl;

/**
 * Keeps every submodule location and its trust settings as configured.
 */
class DefaultLocationMapper implements LocationMapper {
    public TrustManagerImpl mapLocation(String label, TrustManagerImpl config) {
        return config;
    }
}
