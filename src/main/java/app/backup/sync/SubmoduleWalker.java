package app.backup.sync;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RepositoryCache;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.util.FS;

import app.process.errors.RepositoryException;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.Preconditions;
import app.svn.branch.SvnId;
import app.svn.branch.SubmoduleChange;
import app.svn.branch.SubmoduleEntry;
import app.svn.branch.SvnRemoteConfig;

/**
 * Reports the svn branch a mirror has checked out: from HEAD it follows first parents to the
 * first commit with svn metadata and hands the callback its remote, branch and revision, with the
 * number of commits above it. A mirror without HEAD or svn commit reports nothing; in strict mode
 * neither does an svn commit outside the remote's layout. Recursive walks go on into the svn
 * submodules of the mirror.
 */
class SubmoduleWalker extends BaseOperation {
    private boolean strict;
    private boolean recursive;
    private EntryCallback callback;

    SubmoduleWalker(GitSvnBridge2 bridge) {
        super(bridge);
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    public void setCallback(EntryCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void validate() {
        Preconditions.checkNotNull(callback);
    }

    @Override
    protected void runTask(ProgressMonitor pm) {
        walk(bridge);
    }

    private void walk(GitSvnBridge2 repo) {
        final GitObjectId head = repo.findObject(RefName.HEAD_REF);
        if (head != null) {
            report(repo, head);
        }
        if (!recursive) {
            return;
        }
        for (SubmoduleEntry entry : SubmoduleChange.read(repo.getLayout().getRoot(), repo)) {
            final File dir = repo.getLayout().locate(entry.getPath());
            if (dir != null && RepositoryCache.FileKey.isGitRepository(new File(dir, ".git"), FS.DETECTED)) {
                final GitSvnBridge2 sub = repo.withDirectory(dir);
                try {
                    walk(sub);
                } finally {
                    sub.close();
                }
            }
        }
    }

    private void report(GitSvnBridge2 repo, GitObjectId head) {
        final RevWalk walk = new RevWalk(repo.getRepository());
        try {
            final Ref headRef = repo.getRepository().getRef(RefName.HEAD_REF.getName());
            final boolean detached = !headRef.isSymbolic();
            final RefName ref = RefName.of(headRef.getTarget().getName());
            long unpushed = 0;
            RevCommit commit = walk.parseCommit(head.getObjectId());
            while (commit != null) {
                final SvnId svn = repo.getMetadataStore().loadMetadata(GitObjectId.of(commit));
                if (svn != null) {
                    final SvnRemoteConfig remote = svn.findMatchingConfig(repo.getRemoteConfig().getRemotes());
                    final BranchPattern branch = remote == null ? null : svn.getBranchFor(remote);
                    if (remote != null && (branch != null || !strict)) {
                        callback.onEntry(remote.getRemoteName(), ref, head, unpushed, detached, branch,
                                svn.getRevision(), false, true);
                    }
                    return;
                }
                unpushed++;
                commit = commit.getParentCount() == 0 ? null : walk.parseCommit(commit.getParent(0));
            }
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        } finally {
            walk.dispose();
        }
    }
}
