package app.process.errors;

/**
 * The repository is not in a state the operation accepts, such as a dirty working tree.
 */
public class StateException extends RepositoryException {
    public StateException(String message, Throwable cause) {
        super(message, cause);
    }
}
