package app.backup.sync;

import app.process.errors.RepositoryException;

/**
 * The Subversion location is a file where a directory was expected.
 */
public class ServerSideFileException extends RepositoryException {

    public ServerSideFileException(String path) {
        super("Not a directory: " + path);
    }
}
