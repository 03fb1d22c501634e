package app.svn.branch.common.errors;

/**
 * A text could not be encoded or decoded.
 */
public class EncodingException extends Exception {
	public EncodingException(String message) {
		super(message);
	}

	public EncodingException(Throwable cause) {
		super(cause);
	}
}
