package app.svn.errors;

import app.process.errors.RepositoryException;

import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;

/**
 * A repository error that may go away when the operation is tried again, such as a dropped
 * connection.
 */
public class TransientException extends RepositoryException {
    public TransientException(String message, Throwable cause) {
        super(message, cause);
    }

    /** Whether the svn error is a broken or failed connection, which a new session may not meet. */
    public static boolean isTransient(SVNException e) {
        SVNErrorCode code = e.getErrorMessage().getErrorCode();
        return code == SVNErrorCode.RA_SVN_IO_ERROR || code == SVNErrorCode.RA_SVN_CONNECTION_CLOSED
            || code == SVNErrorCode.RA_DAV_REQUEST_FAILED || code == SVNErrorCode.RA_DAV_CONN_TIMEOUT;
    }
}
