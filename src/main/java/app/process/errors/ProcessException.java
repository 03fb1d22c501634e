package app.process.errors;

/**
 * A failed external process, such as a git command that exits with an error.
 */
public class ProcessException extends RuntimeException {
    public ProcessException(String message) {
        super(message);
    }

    public ProcessException(String message, Throwable cause) {
        super(message, cause);
    }
}
