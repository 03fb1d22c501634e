/*
 * Notified with an SVNRepository and a started flag; DEFAULT holds a NullSvnListener.
 */
package app.backup.sync;

import org.tmatesoft.svn.core.io.SVNRepository;

public interface RepositoryCallback {
	RepositoryCallback DEFAULT = new NullSvnListener();

	void onRepository(SVNRepository repo, boolean started);
}
