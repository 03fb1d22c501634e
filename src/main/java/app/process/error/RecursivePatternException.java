package app.process.error;

import app.process.errors.RepositoryException;

/**
 * Rule files (.gitattributes, .gitignore) changed where the run cannot follow the change; an svn
 * edit drive reports it as a cancellation.
 */
public class RecursivePatternException extends RepositoryException {
    public RecursivePatternException(String message) {
        super(message);
    }
}
