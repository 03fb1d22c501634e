package app.backup.sync;

import app.svn.branch.TrustManagerImpl;

/**
 * Keeps every submodule location and its trust settings as configured.
 */
class DefaultPropertyMapper implements LocationMapper {
    public TrustManagerImpl mapLocation(String prop, TrustManagerImpl config) {
        return config;
    }
}
