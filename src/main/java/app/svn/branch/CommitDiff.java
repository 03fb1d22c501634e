package app.svn.branch;

import app.process.errors.RepositoryException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;

/**
 * What a commit's history adds to a base commit's history.
 */
public class CommitDiff {
    private final GitSvnBridge2 bridge;
    private final RevCommit base;

    public CommitDiff(GitSvnBridge2 bridge, RevCommit base) {
        this.bridge = bridge;
        this.base = base;
    }

    /** The commits reachable from commit and not from the base, newest first, with commit. */
    public ParentedCommit diff(RevCommit commit) {
        List<RevCommit> added = new ArrayList<RevCommit>();
        RevWalk walk = new RevWalk(bridge.getRepository());
        try {
            walk.markStart(walk.parseCommit(commit));
            walk.markUninteresting(walk.parseCommit(base));
            for (RevCommit c : walk) {
                added.add(c);
            }
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        } finally {
            walk.dispose();
        }
        return new ParentedCommit(added, commit);
    }
}
