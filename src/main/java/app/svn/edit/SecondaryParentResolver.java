package app.svn.edit;

import app.backup.sync.GitObjectId;

import java.util.ArrayList;
import java.util.List;

/**
 * Parents where a copy source wins: a branch replaced by a copy continues from the copied commit,
 * and its earlier tip follows as a second parent, then the merge candidates.
 */
class SecondaryParentResolver implements ParentResolver {
    @Override
    public List resolveParents(GitObjectId targetTip, GitObjectId sourceStart, List candidates) {
        List parents = new ArrayList();
        if (sourceStart != null) {
            parents.add(sourceStart);
        }
        if (targetTip != null && !parents.contains(targetTip)) {
            parents.add(targetTip);
        }
        for (Object candidate : candidates) {
            if (candidate != null && !parents.contains(candidate)) {
                parents.add(candidate);
            }
        }
        return parents;
    }
}
