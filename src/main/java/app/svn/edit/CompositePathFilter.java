package app.svn.edit;

import app.backup.sync.BranchPattern;

import java.util.ArrayList;
import java.util.List;

/**
 * Skips what any of its filters skips. Its own nesting counter tracks how deep the edit is inside
 * a skipped node.
 */
public class CompositePathFilter extends PathFilter {
    private final List filters = new ArrayList();

    public boolean add(PathFilter filter) {
        return filters.add(filter);
    }

    @Override
    public boolean shouldSkip(BranchPattern entry, String path, boolean isFile) {
        for (Object filter : filters) {
            if (((PathFilter) filter).shouldSkip(entry, path, isFile)) {
                return true;
            }
        }
        return false;
    }
}
