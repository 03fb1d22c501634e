package app.backup.sync;

import app.svn.branch.BranchLayout;

/**
 * A detected layout: where it was found, its branch patterns and the location detection started
 * from.
 */
public class LayoutEntry {
    private final SvnLocationAtRevision url;
    private final BranchLayout spec;

    public LayoutEntry(SvnLocationAtRevision url, BranchLayout spec, SvnLocation origin) {
        this.url = url;
        this.spec = spec;
    }

    public SvnLocationAtRevision getUrl() {
        return url;
    }

    public BranchLayout getSpec() {
        return spec;
    }
}
