package app.backup.sync;

import java.util.Collection;

/**
 * The options of a fetch: the revision range, the branch to check out afterwards, and the
 * switches of the replay.
 */
public class FetchOptions {
    private long targetRevision = -1;
    private long targetMinimalRevision = -1;
    private RefName localBranchToCheckout;
    private BranchPattern branchBindingToCheckout;
    private boolean glueFeature;
    private boolean sendCopyFroms;
    private boolean useLastModifiedRevision;
    private boolean gitSvnCompatibleParentSearching;
    private boolean includeReplaceFlag;
    private boolean createEmptyDirectories;
    private Collection substituteMergeParents;
    private long substituteRevision = -1;
    private boolean optimizeMinimalRevisionFetch;

    /** The highest revision to fetch, -1 for HEAD. */
    public long getTargetRevision() {
        return targetRevision;
    }

    public void setTargetRevision(long targetRevision) {
        this.targetRevision = targetRevision;
    }

    /** The lowest revision to fetch, -1 for none. */
    public long getTargetMinimalRevision() {
        return targetMinimalRevision;
    }

    public void setTargetMinimalRevision(long targetMinimalRevision) {
        this.targetMinimalRevision = targetMinimalRevision;
    }

    public RefName getLocalBranchToCheckout() {
        return localBranchToCheckout;
    }

    public void setLocalBranchToCheckout(RefName localBranchToCheckout) {
        this.localBranchToCheckout = localBranchToCheckout;
    }

    public BranchPattern getBranchBindingToCheckout() {
        return branchBindingToCheckout;
    }

    public void setBranchBindingToCheckout(BranchPattern branchBindingToCheckout) {
        this.branchBindingToCheckout = branchBindingToCheckout;
    }

    public boolean isGlueFeature() {
        return glueFeature;
    }

    public void setGlueFeature(boolean glueFeature) {
        this.glueFeature = glueFeature;
    }

    public boolean isSendCopyFroms() {
        return sendCopyFroms;
    }

    public void setSendCopyFroms(boolean sendCopyFroms) {
        this.sendCopyFroms = sendCopyFroms;
    }

    public boolean isUseLastModifiedRevision() {
        return useLastModifiedRevision;
    }

    public void setUseLastModifiedRevision(boolean useLastModifiedRevision) {
        this.useLastModifiedRevision = useLastModifiedRevision;
    }

    /** Picks the copy-source-first parent order and the merge-info tracking editor. */
    public void setGitSvnCompatibleParentSearching(boolean gitSvnCompatibleParentSearching) {
        this.gitSvnCompatibleParentSearching = gitSvnCompatibleParentSearching;
    }

    public boolean isGitSvnCompatibleParentSearching() {
        return gitSvnCompatibleParentSearching;
    }

    /** Set through GluedFetcher.setIncludeReplaceFlag: read back as isIncludeReplaceFlag. */
    public void setIncludeReplaceFlag(boolean includeReplaceFlag) {
        this.includeReplaceFlag = includeReplaceFlag;
    }

    public boolean isCreateEmptyDirectories() {
        return createEmptyDirectories;
    }

    public void setCreateEmptyDirectories(boolean createEmptyDirectories) {
        this.createEmptyDirectories = createEmptyDirectories;
    }

    public Collection getSubstituteMergeParents() {
        return substituteMergeParents;
    }

    public void setSubstituteMergeParents(Collection substituteMergeParents) {
        this.substituteMergeParents = substituteMergeParents;
    }

    public long getSubstituteRevision() {
        return substituteRevision;
    }

    public void setSubstituteRevision(long substituteRevision) {
        this.substituteRevision = substituteRevision;
    }

    public void setOptimizeMinimalRevisionFetch(boolean optimizeMinimalRevisionFetch) {
        this.optimizeMinimalRevisionFetch = optimizeMinimalRevisionFetch;
    }

    /**
     * A fetch that may skip to its minimal revision keeps the pending copies the remote recorded
     * before, since the revisions that resolve them are not replayed again.
     */
    public boolean isKeepPending() {
        return optimizeMinimalRevisionFetch;
    }

    /** Takes the glued-copies route for a first fetch of a layout with several branches. */
    public boolean isIncludeReplaceFlag() {
        return includeReplaceFlag;
    }
}
