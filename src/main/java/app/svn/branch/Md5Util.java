package app.svn.branch;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.internal.wc.admin.SVNChecksumInputStream;

import app.process.errors.RepositoryException;
import app.backup.sync.GitObjectId;

public class Md5Util {
  @SneakyThrows
  public static String computeMd5(InputStream content, boolean canReset) {
    SVNChecksumInputStream stream = new SVNChecksumInputStream(content, null);
    // Checked before anything is read from content.
    if (canReset) {
      // Require resettable content (optimize by saving?).
      Preconditions.checkState(content.markSupported());
    }

    // Make sure to process all data
    try {
      // Every byte must pass through the checksum stream before the digest is taken.
      for (; ; ) {
        int b = stream.read();
        if (b == -1) {
          break;
        }
      }

      String digest = stream.getDigest();
      // reset returns to the stream's mark. No mark is set here, so for ByteArrayInputStream that
      // is its start unless the caller marked elsewhere.
      if (canReset) {
        // reset the stream, so it was not affected.
        content.reset();
      }

      Preconditions.checkNotNull(digest, "Md5 is not supported");

      return digest;
    } catch (IOException e) {
      throw RepositoryException.wrap(e);
    }
  }


  public static String computeMd5(GitSvnBridge2 bridge, GitObjectId blobId) {
    InputStream stream = bridge.openBlob(blobId);
    try {
      return computeMd5(stream, false);
    } finally {
      FileUtils.closeQuietly(stream);
    }
  }

  public static String computeMd5OrReuse(GitSvnBridge2 bridge, GitObjectId blobId, InputStream content) {
    // In-memory content is hashed and rewound for further use. Any other stream is left unread,
    // and the blob is opened again through bridge.
    if (content instanceof ByteArrayInputStream) {
      return computeMd5(content, true);
    } else {
      return computeMd5(bridge, blobId);
    }
  }

}
