package app.process.errors;

/**
 * A merge or checkout that could not be completed, such as a conflict.
 */
public class CheckoutException extends RepositoryException {
    public CheckoutException(String message) {
        super(message);
    }

    public CheckoutException(Throwable cause) {
        super(String.valueOf(cause.getMessage()), cause);
    }
}
