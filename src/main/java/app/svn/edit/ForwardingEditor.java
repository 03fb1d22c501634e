/*
 * Base class for stacking EditCallbacks implementations. Each subclass wraps the next
 * implementation, and a chain is built by passing one instance to another's constructor. A
 * subclass that intercepts a call decides whether to call super to pass it on; skipping super
 * stops the call at that layer. The return values of closeEdit and textDeltaChunk come back from
 * the end of the chain. The class is abstract although it implements every method, so it is used
 * only through subclasses.
 */
package app.svn.edit;

import app.backup.sync.BranchPattern;
import app.process.errors.RepositoryException;

import java.io.IOException;
import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * Passes every call to the delegate unchanged; subclasses override only the calls they intercept.
 */
public abstract class ForwardingEditor implements EditCallbacks {
	/**
	 * The next layer in the chain; fixed at construction and never replaced.
	 */
	private final EditCallbacks delegate;

	public ForwardingEditor(EditCallbacks delegate) {
		this.delegate = delegate;
	}

	/**
	 * Entry-level calls travel down the chain like editor calls, so any layer can react to branch
	 * boundaries as well as to paths.
	 */
	public void addEntry(BranchPattern destBranch, String fromPath, long fromRevison) throws RepositoryException, IOException {
		delegate.addEntry(destBranch, fromPath, fromRevison);
	}

	public void openEntry(BranchPattern entry, long revision) throws RepositoryException, IOException {
		delegate.openEntry(entry, revision);
	}

	public void finishRoot() throws RepositoryException, IOException {
		delegate.finishRoot();
	}

	public void finishEntry(BranchPattern entry) throws RepositoryException, IOException {
		delegate.finishEntry(entry);
	}

	public void targetRevision(long revision) throws RepositoryException, IOException {
		delegate.targetRevision(revision);
	}

	public void openRoot(long revision) throws RepositoryException, IOException {
		delegate.openRoot(revision);
	}

	public void deleteEntry(String path, long revision) throws RepositoryException, IOException {
		delegate.deleteEntry(path, revision);
	}

	public void absentDir(String path) throws RepositoryException, IOException {
		delegate.absentDir(path);
	}

	public void absentFile(String path) throws RepositoryException, IOException {
		delegate.absentFile(path);
	}

	public void addDir(String path, String copyFromPath, long copyFromRevision) throws RepositoryException, IOException {
		delegate.addDir(path, copyFromPath, copyFromRevision);
	}

	public void openDir(String path, long revision) throws RepositoryException, IOException {
		delegate.openDir(path, revision);
	}

	public void changeDirProperty(String name, SVNPropertyValue value) throws RepositoryException, IOException {
		delegate.changeDirProperty(name, value);
	}

	public void closeDir() throws RepositoryException, IOException {
		delegate.closeDir();
	}

	public void addFile(String path, String copyFromPath, long copyFromRevision) throws RepositoryException, IOException {
		delegate.addFile(path, copyFromPath, copyFromRevision);
	}

	public void openFile(String path, long revision) throws RepositoryException, IOException {
		delegate.openFile(path, revision);
	}

	public void changeFileProperty(String path, String name, SVNPropertyValue value) throws RepositoryException, IOException {
		delegate.changeFileProperty(path, name, value);
	}

	public void closeFile(String path, String textChecksum) throws RepositoryException, IOException {
		delegate.closeFile(path, textChecksum);
	}

	/**
	 * The commit info comes from the innermost implementation; an override must return it, or the
	 * caller gets whatever the override returns instead.
	 */
	public SVNCommitInfo closeEdit() throws RepositoryException, IOException {
		return delegate.closeEdit();
	}

	public void abortEdit() throws RepositoryException, IOException {
		delegate.abortEdit();
	}

	public void applyTextDelta(String path, String baseChecksum) throws RepositoryException, IOException {
		delegate.applyTextDelta(path, baseChecksum);
	}

	/**
	 * The stream the delta window is written to belongs to the delegate; an override that wraps or
	 * replaces it changes where the text goes.
	 */
	public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) throws RepositoryException, IOException {
		return delegate.textDeltaChunk(path, diffWindow);
	}

	public void textDeltaEnd(String path) throws RepositoryException, IOException {
		delegate.textDeltaEnd(path);
	}

	/**
	 * Forwarded on its own, separately from finishEntry, so a layer can handle one without the
	 * other.
	 */
	public void endEntry() throws RepositoryException, IOException {
		delegate.endEntry();
	}
}
