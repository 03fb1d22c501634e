package app.svn.branch;

/**
 * Where a node of a revision's tree comes from: the copy source path and revision of the nearest
 * copied ancestor (or the node itself), and whether the node was deleted or is absent.
 */
public class SvnNodeInfo {
    private final String path;
    private final long revision;
    private final boolean deleted;
    private final boolean absent;

    SvnNodeInfo(String path, long revision, boolean deleted, boolean absent) {
        this.path = path;
        this.revision = revision;
        this.deleted = deleted;
        this.absent = absent;
    }

    public String getPath() {
        return path;
    }

    public long getRevision() {
        return revision;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isAbsent() {
        return absent;
    }
}
