/*
 * Callback contract for one edit pass. It covers the SVN editor operations (root, directories,
 * files, properties, text deltas, close or abort) plus entry-level calls that take the
 * BranchPattern of the branch being added, opened or finished. Every method may throw
 * RepositoryException or IOException. ErrorWrappingEditor adapts an implementation to SVNKit's
 * ISVNEditor and turns those exceptions into SVNException, while ForwardingEditor lets
 * implementations be stacked.
 */
package app.svn.edit;

import app.backup.sync.BranchPattern;
import app.process.errors.RepositoryException;

import java.io.IOException;
import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public interface EditCallbacks {

  void targetRevision(long revision) throws RepositoryException, IOException;

  void openRoot(long revision) throws RepositoryException, IOException;

  void deleteEntry(String path, long revision) throws RepositoryException, IOException;

  void absentDir(String path) throws RepositoryException, IOException;

  void absentFile(String path) throws RepositoryException, IOException;

  void addDir(String path, String copyFromPath, long copyFromRevision) throws RepositoryException, IOException;

  void openDir(String path, long revision) throws RepositoryException, IOException;

  void changeDirProperty(String name, SVNPropertyValue value) throws RepositoryException, IOException;

  void closeDir() throws RepositoryException, IOException;

  void addFile(String path, String copyFromPath, long copyFromRevision) throws RepositoryException, IOException;

  void openFile(String path, long revision) throws RepositoryException, IOException;

  void changeFileProperty(String path, String name, SVNPropertyValue value) throws RepositoryException, IOException;

  void closeFile(String path, String textChecksum) throws RepositoryException, IOException;

  SVNCommitInfo closeEdit() throws RepositoryException, IOException;

  void abortEdit() throws RepositoryException, IOException;

  void applyTextDelta(String path, String baseChecksum) throws RepositoryException, IOException;

  /**
   * ErrorWrappingEditor hands the returned stream straight back to SVNKit, so the window's data
   * goes to whatever stream the implementation supplies.
   */
  OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) throws RepositoryException, IOException;

  void textDeltaEnd(String path) throws RepositoryException, IOException;

  void openEntry(BranchPattern entry, long revision) throws RepositoryException, IOException;

  void finishEntry(BranchPattern entry) throws RepositoryException, IOException;

  /**
   * ErrorWrappingEditor calls none of the entry-level methods (this one, openEntry, finishEntry,
   * finishRoot, endEntry); only the ISVNEditor-shaped methods are reached through it.
   */
  void addEntry(BranchPattern destBranch, String fromPath, long fromRevison) throws RepositoryException, IOException;

  void finishRoot() throws RepositoryException, IOException;

  void endEntry() throws RepositoryException, IOException;

}
