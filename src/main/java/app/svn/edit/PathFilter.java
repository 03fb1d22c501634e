package app.svn.edit;

import app.backup.sync.BranchPattern;

import java.util.List;

/**
 * Base class of the filters for files and directories.
 */
public abstract class PathFilter {
    /**
     * Composite of SVN_DIR_FILTER, DOT_FILTER, GITMODULES_FILTER and a filter for the given paths.
     */
    public static PathFilter composite(List except) {
        // Filters are added in this order: the svn directory filter, the dot filter, GITMODULES_FILTER,
        // then the filter for the given paths.
        CompositePathFilter filter = new CompositePathFilter();
        filter.add(SVN_DIR_FILTER);
        filter.add(DOT_FILTER);
        filter.add(GITMODULES_FILTER);
        filter.add(new PathListFilter(except));
        return filter;
    }

    public static final PathFilter DOT_FILTER = new DotDirFilter();
    public static final PathFilter SVN_DIR_FILTER = new SvnDirFilter();
    public static final PathFilter EXTERNALS_FILTER = new ExternalsFilter();
    public static final PathFilter PROPERTY_FILTER = new PropertyFilter();
    public static final PathFilter HIDDEN_FILTER = new HiddenFilter();
    public static final PathFilter ADMIN_FILTER = new AdminFilter();
    public static final PathFilter GITMODULES_FILTER = new GitModulesFilter();
    public static final PathFilter ATTRIBUTES_FILTER = new IgnoreAttributesFilter();

    /**
     * Nesting counter with no bounds. A leave without an enter drives it negative, and isActive
     * stays false until enough enters follow.
     */
    private int depth;

    protected PathFilter() {
        this.depth = 0;
    }

    public void enter() {
        ++this.depth;
    }

    public void leave() {
        --this.depth;
    }

    /**
     * whether this filter has been entered more often than left
     */
    public boolean isActive() {
        return this.depth > 0;
    }


    /**
     * entry is the branch the relative path belongs to. isFile tells files from directories.
     */
    public abstract boolean shouldSkip(BranchPattern entry, String relpath, boolean isFile);
}
