package app.svn.edit;

import java.io.IOException;

/**
 * A node the edit replays later, at its place in path order: open (add or open, with its copy
 * source), finish, then close.
 */
public interface PendingDir extends Comparable<PendingDir> {
    String getPath();

    void open(EditCallbacks next, long baseRevision) throws IOException;

    /**
     * Sends what follows the open. A copied node brings its whole content with the copy source,
     * so by default nothing follows.
     */
    default void finish(EditCallbacks next) throws IOException {
    }

    void close(EditCallbacks next, String checksum) throws IOException;

    @Override
    default int compareTo(PendingDir other) {
        return getPath().compareTo(other.getPath());
    }
}
