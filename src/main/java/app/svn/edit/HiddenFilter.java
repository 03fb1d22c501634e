package app.svn.edit;

import app.backup.sync.BranchPattern;

/**
 * Skips hidden paths: any path with a segment that starts with a dot.
 */
class HiddenFilter extends PathFilter {
    @Override
    public boolean shouldSkip(BranchPattern entry, String path, boolean isFile) {
        for (String segment : path.split("/")) {
            if (segment.startsWith(".")) {
                return true;
            }
        }
        return false;
    }
}
