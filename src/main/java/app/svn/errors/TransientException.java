package app.svn.errors;

import app.process.errors.RepositoryException;

/**
 * A repository error that may go away when the operation is tried again, such as a dropped
 * connection.
 */
public class TransientException extends RepositoryException {
    public TransientException(String message, Throwable cause) {
        super(message, cause);
    }
}
