package app.svn.edit;

import app.backup.sync.GitObjectId;

import java.util.ArrayList;
import java.util.List;

/**
 * Parents in git-svn order: the branch's own previous commit first, else the commit it was copied
 * from, then the merge candidates not already listed.
 */
class DefaultParentResolver implements ParentResolver {
    @Override
    public List resolveParents(GitObjectId targetTip, GitObjectId sourceStart, List candidates) {
        List parents = new ArrayList();
        GitObjectId first = targetTip != null ? targetTip : sourceStart;
        if (first != null) {
            parents.add(first);
        }
        for (Object candidate : candidates) {
            if (candidate != null && !parents.contains(candidate)) {
                parents.add(candidate);
            }
        }
        return parents;
    }
}
