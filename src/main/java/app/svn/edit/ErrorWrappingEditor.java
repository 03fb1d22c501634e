/*
 * Adapts an EditCallbacks implementation to SVNKit's ISVNEditor. Each ISVNEditor method calls the
 * delegate method of the same name with the same arguments inside a try block. Any
 * RepositoryException or IOException goes to handleError, which rethrows it as an SVNException.
 * Copy-source paths given to addDir and addFile are normalized first.
 */
package app.svn.edit;

import app.process.error.RecursivePatternException;
import app.process.errors.RepositoryException;
import app.svn.branch.PathUtils;

import java.io.IOException;
import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.internal.wc.SVNErrorManager;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;
import org.tmatesoft.svn.util.SVNLogType;

public class ErrorWrappingEditor implements ISVNEditor {

  /**
   * Receives every editor call; this class keeps no state of its own.
   */
  private final EditCallbacks delegate;

  public ErrorWrappingEditor(final EditCallbacks delegate) {
    this.delegate = delegate;
  }

  public void targetRevision(long revision) throws SVNException {
    try {
      delegate.targetRevision(revision);
    } catch (RepositoryException | IOException ex) {
      handleError(ex);
    }
  }

  public void openRoot(long revision) throws SVNException {
    try {
      delegate.openRoot(revision);
    } catch (RepositoryException | IOException ex) {
      handleError(ex);
    }

  }

  public void deleteEntry(String path, long revision) throws SVNException {
    try {
      delegate.deleteEntry(path, revision);
    } catch (RepositoryException | IOException ex) {
      handleError(ex);
    }
  }

  public void absentDir(String path) throws SVNException {
    try {
      delegate.absentDir(path);
    } catch (RepositoryException | IOException ex) {
      handleError(ex);
    }
  }

  public void absentFile(String path) throws SVNException {
    try {
      delegate.absentFile(path);
    } catch (RepositoryException | IOException ex) {
      handleError(ex);
    }
  }

  public void addDir(String path, String copyFromPath, long copyFromRevision) throws SVNException {
    // A null copy-source path means a plain add without history, so it is passed on as null rather
    // than normalized; otherwise the delegate sees the path in PathUtils form.
    if (copyFromPath != null) {
      copyFromPath = PathUtils.normalize(copyFromPath);
    }
    try {
      delegate.addDir(path, copyFromPath, copyFromRevision);
    } catch (RepositoryException | IOException ex) {
      handleError(ex);
    }
  }

  public void openDir(String path, long revision) throws SVNException {
    try {
      delegate.openDir(path, revision);
    } catch (RepositoryException | IOException ex) {
      handleError(ex);
    }
  }

  public void changeDirProperty(String name, SVNPropertyValue value) throws SVNException {
    try {
      delegate.changeDirProperty(name, value);
    } catch (RepositoryException | IOException ex) {
      handleError(ex);
    }
  }

  public void closeDir() throws SVNException {
    try {
      delegate.closeDir();
    } catch (RepositoryException | IOException ex) {
      handleError(ex);
    }
  }

  public void addFile(String path, String copyFromPath, long copyFromRevision) throws SVNException {
    // Same copy-source handling as addDir.
    if (copyFromPath != null) {
      copyFromPath = PathUtils.normalize(copyFromPath);
    }
    try {
      delegate.addFile(path, copyFromPath, copyFromRevision);
    } catch (RepositoryException | IOException ex) {
      handleError(ex);
    }
  }

  public void openFile(String path, long revision) throws SVNException {
    try {
      delegate.openFile(path, revision);
    } catch (RepositoryException | IOException ex) {
      handleError(ex);
    }
  }

  public void changeFileProperty(String path, String name, SVNPropertyValue value) throws SVNException {
    try {
      delegate.changeFileProperty(path, name, value);
    } catch (RepositoryException | IOException ex) {
      handleError(ex);
    }
  }

  public void closeFile(String path, String textChecksum) throws SVNException {
    try {
      delegate.closeFile(path, textChecksum);
    } catch (RepositoryException | IOException ex) {
      handleError(ex);
    }
  }

  public SVNCommitInfo closeEdit() throws SVNException {
    try {
      return delegate.closeEdit();
    } catch (RepositoryException | IOException ex) {
      handleError(ex);
    }
    // Reached only if handleError returns instead of throwing; the base version always throws, so
    // this matters only for a subclass that overrides handleError to swallow errors, in which case
    // SVNKit receives null commit info.
    return null;
  }

  public void abortEdit() throws SVNException {
    try {
      delegate.abortEdit();
    } catch (RepositoryException | IOException ex) {
      handleError(ex);
    }
  }

  public void applyTextDelta(String path, String baseChecksum) throws SVNException {
    try {
      delegate.applyTextDelta(path, baseChecksum);
    } catch (RepositoryException | IOException ex) {
      handleError(ex);
    }
  }

  public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) throws SVNException {
    try {
      return delegate.textDeltaChunk(path, diffWindow);
    } catch (RepositoryException | IOException ex) {
      handleError(ex);
    }
    // Same fallback: SVNKit gets no stream if an overriding handleError swallows the failure.
    return null;
  }

  public void textDeltaEnd(String path) throws SVNException {
    try {
      delegate.textDeltaEnd(path);
    } catch (RepositoryException | IOException ex) {
      handleError(ex);
    }
  }

  /**
   * Only RepositoryException and IOException arrive here; unchecked exceptions from the delegate
   * bypass the catch blocks and reach SVNKit unchanged. Protected so a subclass can change the
   * mapping.
   */
  protected void handleError(Exception ex) throws SVNException {
    if (ex instanceof RecursivePatternException) {
      // reported to SVNKit as a cancellation
      throw new SVNCancelException(SVNErrorMessage.create(SVNErrorCode.CANCELLED, ex));
    }
    // Every other failure becomes an SVNErrorMessage with code UNKNOWN that keeps the original
    // exception as its cause. SVNErrorManager.error throws it as an SVNException, so SVNKit sees a
    // generic SVN error rather than a cancellation.
    SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.UNKNOWN, ex), ex, SVNLogType.DEFAULT);
  }

}
