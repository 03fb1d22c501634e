/*
 * Gives every EditCallbacks method an empty body, so a subclass overrides only the callbacks it
 * acts on and inherits silent no-ops for the rest; the two methods that return a value return
 * null.
 */
package app.svn.edit;

import app.backup.sync.BranchPattern;

import java.io.IOException;
import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * The do-nothing EditCallbacks adapter: subclasses override only the callbacks they act on.
 */
public class EmptyEditor implements EditCallbacks {

  public void targetRevision(long revision) throws IOException {
  }

  public void openRoot(long revision) throws IOException {
  }

  public void deleteEntry(String path, long revision) throws IOException {
  }

  public void absentDir(String path) throws IOException {
  }

  public void absentFile(String path) throws IOException {
  }

  public void addDir(String path, String copyFromPath, long copyFromRevision) throws IOException {
  }

  public void openDir(String path, long revision) throws IOException {
  }

  public void changeDirProperty(String name, SVNPropertyValue value) throws IOException {
  }

  public void closeDir() throws IOException {
  }

  public void addFile(String path, String copyFromPath, long copyFromRevision) throws IOException {
  }

  public void openFile(String path, long revision) throws IOException {
  }

  public void changeFileProperty(String path, String name, SVNPropertyValue value) throws IOException {
  }

  public void closeFile(String path, String textChecksum) throws IOException {
  }

  /**
   * No commit information is produced at this level, so the result stays null unless a subclass
   * overrides closeEdit.
   */
  public SVNCommitInfo closeEdit() throws IOException {
    return null;
  }

  public void abortEdit() throws IOException {
  }

  public void applyTextDelta(String path, String baseChecksum) throws IOException {
  }

  /**
   * No stream is offered for the delta window, so a subclass that needs file text has to override
   * this to get anything to write to.
   */
  public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) throws IOException {
    return null;
  }

  public void textDeltaEnd(String path) throws IOException {
  }

  /**
   * The branch-entry callbacks below do nothing either, so an editor that ignores entries needs no
   * overrides for them.
   */
  public void openEntry(BranchPattern entry, long revision) throws IOException {
  }

  public void finishEntry(BranchPattern entry) throws IOException {
  }

  public void addEntry(BranchPattern destBranch, String fromPath, long fromRevison) throws IOException {
  }

  public void finishRoot() throws IOException {
  }

  public void endEntry() throws IOException {
  }
}
