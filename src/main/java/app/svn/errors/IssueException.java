package app.svn.errors;

import app.process.errors.RepositoryException;

/**
 * A repository error that is caused by a known Subversion issue.
 */
public class IssueException extends RepositoryException {
    private final IssueCode code;

    public IssueException(IssueCode code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public IssueCode getCode() {
        return code;
    }
}
