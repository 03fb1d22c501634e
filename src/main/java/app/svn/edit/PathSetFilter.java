/*
 * Skips exactly the relative paths added to its set; each queried path is normalized with
 * PathUtils.normalize, while added paths are stored as given, so they must already be in
 * normalized form to match.
 */
package app.svn.edit;

import app.backup.sync.BranchPattern;
import app.svn.branch.PathUtils;

import java.util.HashSet;
import java.util.Set;

public class PathSetFilter extends PathFilter {

    private final Set paths;

    public PathSetFilter() {
        this.paths = new HashSet();
    }

    @Override
    public boolean shouldSkip(BranchPattern entry, String relpath, boolean isFile) {
        String path = PathUtils.normalize(relpath);
        return this.paths.contains(path);
    }

    /**
     * Returns false when the path was already present.
     */
    public boolean addPath(String path) {
        return this.paths.add(path);
    }

    public void clearPaths() {
        this.paths.clear();
    }
}
