package app.process.errors;

/**
 * Svn metadata that cannot be read or written: a bad git-svn-id line, URL or stored config.
 */
public class MetadataException extends RepositoryException {
    public MetadataException(String message) {
        super(message);
    }

    public MetadataException(String message, Throwable cause) {
        super(message, cause);
    }
}
