/*
 * Holds a file's content either as a ready stream or as a Git blob opened lazily from the
 * repository, with an optional checksum wrapper. Callers read through getChecksumStream to obtain
 * a digest afterwards. getContent and getChecksumStream each open their stream at most once and
 * cache it, and close releases whichever one is outermost.
 */
package app.svn.edit;

import app.backup.sync.GitObjectId;
import app.svn.branch.GitSvnBridge2;

import java.io.Closeable;
import java.io.InputStream;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.internal.wc.admin.SVNChecksumInputStream;

public class FileContents implements Closeable {
  /**
   * A single shared instance over SVNKit's dummy input stream, with no blob or repository.
   */
  public static final FileContents EMPTY = of(SVNFileUtil.DUMMY_IN);
  private GitObjectId blob;
  private GitSvnBridge2 repository;
  private InputStream stream;
  private boolean copied;
  private SVNChecksumInputStream checksumStream;

  public static FileContents of(InputStream stream) {
    return new FileContents(stream, null, null, false);
  }

  /**
   * Keeps the blob and repository of the original, but marks the result as copied, so
   * isRepositoryBacked is false.
   */
  public static FileContents copyOf(InputStream stream, FileContents contents) {
    return new FileContents(stream, contents.repository, contents.blob, true);
  }

  public static FileContents ofBlob(GitSvnBridge2 repository, GitObjectId blob) {
    return new FileContents(null, repository, blob, false);
  }

  private FileContents(InputStream stream, GitSvnBridge2 repository, GitObjectId blob, boolean copied) {
    this.stream = stream;
    this.repository = repository;
    this.blob = blob;
    this.copied = copied;
  }

  /**
   * Whether the contents are read lazily from the repository rather than copied from a stream.
   */
  public boolean isRepositoryBacked() {
    return !copied && blob != null && repository != null;
  }

  public GitObjectId getBlob() {
    return blob;
  }

  public InputStream getContent() {
    if (stream == null && blob != null && repository != null) {
      // The blob is opened on first access and kept, so later calls return the same partly read
      // stream rather than a fresh one.
      stream = repository.openBlob(blob);
    }
    return stream;
  }

  public SVNChecksumInputStream getChecksumStream() {
    if (checksumStream == null) {
      InputStream currentContents = getContent();
      if (currentContents != null) {
        checksumStream = new SVNChecksumInputStream(currentContents, null);
      }
    }
    return checksumStream;
  }

  public String getDigest() {
    // Null until getChecksumStream has created the wrapper.
    return checksumStream != null ? checksumStream.getDigest() : null;
  }

  @Override
  @SneakyThrows
  public void close() {
    // Only the outermost stream is closed: the checksum wrapper when one exists, otherwise the raw
    // stream. @SneakyThrows lets an IOException escape although close declares none.
    if (checksumStream != null) {
      checksumStream.close();
    } else if (stream != null) {
      stream.close();
    }
  }
}
