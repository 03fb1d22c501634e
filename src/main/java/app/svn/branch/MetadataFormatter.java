package app.svn.branch;

import app.process.errors.MetadataException;

/**
 * Writes the svn metadata of a commit into its message and reads it back.
 */
public interface MetadataFormatter {
    MetadataFormatter FORMATTER = new SvnIdParser();

    String formatMetadata(String commitMessage, SvnId svnId);

    SvnId parseMetadata(String logMessage) throws MetadataException;
}
