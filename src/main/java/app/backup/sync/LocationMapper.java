/*
 * Maps a labelled TrustManagerImpl config to another one; DEFAULT holds a DefaultLocationMapper.
 */
package app.backup.sync;

import app.svn.branch.TrustManagerImpl;

public interface LocationMapper {
    LocationMapper DEFAULT = new DefaultLocationMapper();

    TrustManagerImpl mapLocation(String label, TrustManagerImpl config);

}
