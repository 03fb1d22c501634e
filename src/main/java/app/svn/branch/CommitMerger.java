package app.svn.branch;

import app.backup.sync.HeadMerger;
import app.backup.sync.GitObjectId;
import app.backup.sync.RefName;
import app.process.errors.RepositoryException;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Builds the commits that represent an SVN merge operation.
 */
public class CommitMerger {
    /**
     * Creates a merge commit with the given parent ids and a copy of each given commit
     * re-parented onto the matching parent id, passes all of them to the listener and
     * returns the tree of the resulting HEAD commit.
     */
    @SneakyThrows
    public static GitObjectId createMergeCommit(GitSvnBridge2 bridge,
                                     RevCommit currentHead,
                                     List<GitObjectId> parentIds,
                                     List<GitObjectId> parentCommits,
                                     HeadMerger listener) {
        // Ids and commits are paired by index: copy i is re-parented onto parentIds[i], so both
        // lists must line up.
        Preconditions.checkEquals(parentIds.size(), parentCommits.size());
        final int parentCount = parentIds.size();
        ObjectId[] newParentIds = new ObjectId[parentCount];
        List<GitObjectId> allMergeCommits = new ArrayList<GitObjectId>();
        for(int i = 0; i < parentCount; i++)
            newParentIds[i] = parentIds.get(i).getObjectId();
        // first commit
        CommitBuilder builder = CommitUtils.toCommitBuilder(currentHead);
        // The merge commit keeps currentHead's tree, author and committer, but its parents are
        // replaced with the given ids.
        builder.setParentIds(newParentIds);
        builder.setMessage("");
        GitObjectId mergeCommit = bridge.writeCommit(builder);
        allMergeCommits.add(mergeCommit);
        // With two parents the listener gets three commits: the merge commit first, then the
        // copies in parent order.
        for(int i = 0; i < parentCount; i++) {
            final RevCommit realParent = bridge.parseCommit(parentCommits.get(i));
            CommitBuilder b = CommitUtils.toCommitBuilder(realParent);
            b.setParentId(newParentIds[i]);
            allMergeCommits.add(bridge.writeCommit(b));
        }
        if(allMergeCommits.size() == 0)
            throw new RepositoryException("Empty commits list");
        listener.mergeIntoHead(bridge, allMergeCommits);
        // return the tree of HEAD after the listener has run
        final GitObjectId headId = bridge.findObject(RefName.HEAD_REF);
        if(headId == null)
            throw new RepositoryException("Cannot resolve merge: cannot resolve HEAD commit");
        return GitObjectId.of(bridge.parseCommit(headId).getTree().getId());
    }
}
