package app.svn.branch;

import app.backup.sync.SvnLocation;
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

    public String formatMetadata(String commitMessage, SvnId svnId) {
        return new MetadataPattern(metadataKey).format(commitMessage, formatUrl(svnId));
    }

    public SvnId parseMetadata(String logMessage) throws MetadataException {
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
     * Produces "<url>@<revision> <repository uuid>", the layout that parseLine reads back.
     */
    private String formatUrl(SvnId svnId) {
        String result;
        try {
            // the result url should be escaped correctly
            result = svnId.getUrl().resolve(pathSuffix, false).toString();
            result += "@" + svnId.getRevision() + " " + svnId.getRepositoryUuid();
        } catch (MetadataException e) {
            // cannot escape url
            result = svnId.getUrl().toString() + '/' + pathSuffix;
            result += "@" + svnId.getRevision() + " " + svnId.getRepositoryUuid();
        }
        return result;
    }

    @SneakyThrows
    private SvnId parseLine(String idLine) {
        // The revision runs to the first space and the URL to the last '@' before it, so a URL
        // with user info keeps its '@'. A message lacking either is rejected.
        int space = idLine.indexOf(' ');
        int at = idLine.lastIndexOf('@', space);
        if((at == -1) || (space == -1))
            throw new MetadataException("Cannot parse log message");
        SVNURL url;
        try {
            String urlValue = idLine.substring(0, at);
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
            // For "...@42 uuid" this parses 42. A non-numeric revision is reported as
            // MetadataException.
            revision = Long.parseLong(idLine.substring(at + 1, space));
        } catch (NumberFormatException e) {
            throw new MetadataException("Cannot parse revision number in the log message", e);
        }
        // The uuid is everything after that space, including any further spaces.
        String uuid = idLine.substring(space + 1);
        return new SvnId(SvnLocation.fromUrl(url), revision, uuid);
    }

}
