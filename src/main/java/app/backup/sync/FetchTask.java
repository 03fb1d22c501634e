package app.backup.sync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.svn.branch.BranchLayout;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.SvnId;
import app.svn.branch.SvnRemoteConfig;

/**
 * Reports each fetched branch of each svn remote to a callback: the remote, the commit of the
 * branch's ref, the branch, and a revision, which is the one the commit was fetched at when
 * local, else the latest of the svn repository. The branches of a wildcard pattern are reported
 * only when recursive, each ref by the pattern that its remote's layout maps it with.
 */
public class FetchTask extends BaseOperation {
    private boolean recursive;
    private boolean local;
    private FetchCallback callback;

    public FetchTask(GitSvnBridge2 bridge) {
        super(bridge);
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public void setCallback(FetchCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void validate() {
        if (callback == null) {
            throw new IllegalStateException("No callback to report the branches to");
        }
    }

    @Override
    protected void runTask(ProgressMonitor pm) {
        for (SvnRemoteConfig remote : (Collection<SvnRemoteConfig>) bridge.getRemoteConfig().getRemotes()) {
            long head = local ? -1 : bridge.newSvnRemote(remote).getHeadRevision();
            for (BranchPattern branch : branchesOf(remote.getBranchConfig())) {
                GitObjectId commit = bridge.findObject(branch.getRefName());
                if (commit != null) {
                    callback.onEntry(remote.getRemoteName(), commit, branch, local ? fetchedRevision(commit) : head);
                }
            }
        }
    }

    /**
     * The layout's concrete patterns; when recursive, the branch of each ref the layout maps.
     */
    private Collection<BranchPattern> branchesOf(BranchLayout layout) {
        List<BranchPattern> branches = new ArrayList<>();
        if (!recursive) {
            for (BranchPattern pattern : (List<BranchPattern>) layout.getAllPatterns()) {
                if (!pattern.isWildcard()) {
                    branches.add(pattern);
                }
            }
            return branches;
        }
        for (RefName ref : (Collection<RefName>) bridge.listRefs()) {
            BranchPattern branch = layout.findPatternForRef(ref);
            if (branch != null) {
                branches.add(branch);
            }
        }
        return branches;
    }

    private long fetchedRevision(GitObjectId commit) {
        SvnId metadata = bridge.getMetadataStore().loadMetadata(commit);
        return metadata == null ? -1 : metadata.getRevision();
    }
}
