package app.svn.branch;

import app.backup.sync.Commit;
import app.process.errors.MetadataException;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;

/**
 * Parses or creates special identity strings.
 */
public class SvnIdParser implements MetadataFormatter {

    private static final String metadataKey = "git-svn-id";

    private final String pathSuffix;

    public static MetadataPattern createParser() {
        return new MetadataPattern(metadataKey);
    }

    public SvnIdParser() {
        this("");
    }

    public SvnIdParser(String pathSuffix) {
        this.pathSuffix = pathSuffix;
    }

    public String formatMetadata(String commitMessage, RevisionPathResolver pathResolver) {
        return new MetadataPattern(metadataKey).format(commitMessage, formatUrl(pathResolver));
    }

    public RevisionPathResolver parseMetadata(String logMessage) throws MetadataException {
        final MetadataPattern parser = new MetadataPattern(metadataKey);
        final String idLine = parser.extract(logMessage);
        if(idLine == null)
            throw new MetadataException("Cannot parse metadata of the message: " + logMessage);
        return parseLine(idLine);
    }

    public String stripMetadata(String commitMessage) {
        return new MetadataPattern(metadataKey).strip(commitMessage);
    }

    /**
     * Produces "<url>@<revision> <local path>", the layout that parseLine reads back.
     */
    private String formatUrl(RevisionPathResolver pathResolver) {
        String result;
        try {
            // the result url should be escaped correctly
            result = pathResolver.getRootUrl().resolve(pathSuffix, false).toString();
            result += "@" + pathResolver.getRevision() + " " + pathResolver.getLocalPath();
        } catch (MetadataException e) {
            // cannot escape url
            result = pathResolver.getRootUrl().toString() + '/' + pathSuffix;
            result += "@" + pathResolver.getRevision() + " " + pathResolver.getLocalPath();
        }
        return result;
    }

    @SneakyThrows
    private RevisionPathResolver parseLine(String idLine) {
        // The revision runs to the first space and the URL to the last '@' before it, so a URL
        // with user info keeps its '@'. A message lacking either is rejected.
        int pos2 = idLine.indexOf(' ');
        int pos = idLine.lastIndexOf('@', pos2);
        if((pos == -1) || (pos2 == -1))
            throw new MetadataException("Cannot parse log message");
        SVNURL url;
        try {
            String urlValue = idLine.substring(0, pos);
            // strip extra path from the resulting URL. We calculate the url of the repo root
            final String encodedSuffix = SVNEncodingUtil.uriEncode(pathSuffix);
            // Drops the encoded suffix so the URL refers to the repository root. A URL without the
            // suffix is kept whole.
            if(urlValue.endsWith(encodedSuffix))
                urlValue = urlValue.substring(0, urlValue.length() - encodedSuffix.length());
            url = SVNURL.parseURIEncoded(urlValue);
        } catch (SVNException e) {
            throw new MetadataException("Cannot parse url in the log message", e);
        }
        long revision;
        try {
            // For "...@42 path" this parses 42. A non-numeric revision is reported as
            // MetadataException.
            revision = Long.parseLong(idLine.substring(pos + 1, pos2));
        } catch (NumberFormatException e) {
            throw new MetadataException("Cannot parse revision number in the log message", e);
        }
        // The path is everything after that space, including any further spaces.
        String path = idLine.substring(pos2 + 1);
        return new RevisionPathResolver(Commit.fromUrl(url), revision, path);
    }

}
