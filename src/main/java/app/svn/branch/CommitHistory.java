/*
 * Finds the svn remote and branch pattern that a commit belongs to. It walks the commit's history
 * until one commit's svn metadata is resolved by GitSvnBridge2.findEntryFor. Call walk before the
 * getters; until then, or when no commit resolves, they return null and isEmpty is true.
 */
package app.svn.branch;

import app.backup.sync.BranchPattern;
import app.backup.sync.GitObjectId;
import app.process.errors.RepositoryException;

import java.io.IOException;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;

/**
 * The history of a commit, walked back to its latest commit fetched from svn: that commit's
 * remote and branch pattern.
 */
public class CommitHistory {
    private final GitSvnBridge2 bridge;
    private final GitObjectId start;
    private RemoteEntry entry;

    public CommitHistory(GitSvnBridge2 bridge, GitObjectId start) {
        this.bridge = bridge;
        this.start = start;
    }

    public void walk() {
        // The entry is reset here, so a repeated walk never keeps the result of an earlier walk.
        entry = null;
        RevWalk walk = new RevWalk(bridge.getRepository());
        try {
            // Because of this order, the first match is the newest commit by commit time, which is
            // not always the nearest ancestor along the parents.
            walk.sort(RevSort.COMMIT_TIME_DESC);
            walk.markStart(walk.parseCommit(start.getObjectId()));
            for (RevCommit commit : walk) {
                SvnId metadata = bridge.getMetadataStore().loadMetadata(GitObjectId.of(commit));
                // A commit whose metadata matches no configured remote does not stop the walk; the
                // search goes on to older commits.
                entry = metadata == null ? null : bridge.findEntryFor(metadata);
                if (entry != null) {
                    return;
                }
            }
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        } finally {
            // The walker is disposed in finally, so it is also released on the early return after
            // a match.
            walk.dispose();
        }
    }

    /** True when the walk found no fetched commit. */
    public boolean isEmpty() {
        return entry == null;
    }

    public BranchPattern getBranchPattern() {
        return entry == null ? null : entry.getPattern();
    }

    public SvnRemoteConfig getRemoteConfig() {
        return entry == null ? null : entry.getRemote();
    }
}
