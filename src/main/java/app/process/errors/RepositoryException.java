package app.process.errors;

/**
 * A failure of a repository operation: git or svn I/O, a missing object, bad state or metadata.
 */
public class RepositoryException extends RuntimeException {
    public RepositoryException(String message) {
        super(message);
    }

    public RepositoryException(String message, Throwable cause) {
        super(message, cause);
    }

    /** The cause itself when it already is a RepositoryException, else the cause wrapped. */
    public static RepositoryException wrap(Throwable cause) {
        if (cause instanceof RepositoryException) {
            return (RepositoryException) cause;
        }
        return new RepositoryException(String.valueOf(cause.getMessage()), cause);
    }
}
