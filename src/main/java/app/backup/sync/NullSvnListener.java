/*
 * Ignores every repository callback; onRepository has an empty body.
 */
package app.backup.sync;

import org.tmatesoft.svn.core.io.SVNRepository;

class NullSvnListener implements RepositoryCallback {

    public void onRepository(SVNRepository repo, boolean cached) {
    }

}
