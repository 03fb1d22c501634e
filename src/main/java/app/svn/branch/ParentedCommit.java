/*
 * Pairs a commit with an untyped list of parents; the constructor arguments are returned as given,
 * with the list not copied.
 */
package app.svn.branch;

import java.util.List;

import org.eclipse.jgit.revwalk.RevCommit;

/**
 * A tuple (parents[], commit)
 */
public class ParentedCommit {
    private final List parents;
    private RevCommit commit;

    /**
     * @param parents Commits
     * @param commit Commit
     */
    public ParentedCommit(List parents, RevCommit commit) {
        this.parents = parents;
        this.commit = commit;
    }

    public List getParents() {
        return parents;
    }

    public RevCommit getCommit() {
        return commit;
    }
}
