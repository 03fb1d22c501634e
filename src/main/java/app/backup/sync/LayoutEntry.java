package app.backup.sync;

import app.svn.branch.BranchLayout;

/**
 * A detected layout: where it was found, its branch patterns and the location detection started
 * from.
 */
public class LayoutEntry {
    private final CommitPosition url;
    private final BranchLayout spec;
    private final Commit origin;

    public LayoutEntry(CommitPosition url, BranchLayout spec, Commit origin) {
        this.url = url;
        this.spec = spec;
        this.origin = origin;
    }

    public CommitPosition getUrl() {
        return url;
    }

    public BranchLayout getSpec() {
        return spec;
    }

    public Commit getOrigin() {
        return origin;
    }
}
