/*
 * Runs a fetch into a separate detached repository directory and then joins the result back, in
 * steps that can be interrupted and resumed. Each step change is written to the shared FetchState
 * before that step's work, so a later run can restart from the last recorded step. runTask either
 * clears that record or first restores and checks it in restoreDetachedState, which fills the
 * target, branch, revision and state fields that runState needs. runState falls through checkout,
 * fetch and join from the recorded step, and the fetch and join steps both use fetchUntilCaughtUp
 * to bring the detached repository level with the main remote.
 */
package app.backup.sync;

import app.process.errors.RepositoryException;
import app.svn.branch.BranchLayout;
import app.svn.branch.SvnRemote;
import app.svn.branch.FetchState;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.Preconditions;
import app.svn.branch.RemoteRegistry;
import app.svn.branch.SvnRemoteConfig;

import java.util.Set;

import lombok.SneakyThrows;

public class DetachedFetchTask extends BaseOperation {
    /**
     * Subsection name read from FetchState when checking for a backup remote, and passed to
     * SvnRemoteConfig when one is built.
     */
    public static final String BACKUP_REMOTE_NAME = "backup-remote";

    private final boolean detachOnly;
    private final boolean continueOnly;
    private final boolean skipJoin;
    private final boolean skipFinish;
    private final SyncHandler handler;

    /**
     * Set by the third constructor or loaded from the saved record in restoreDetachedState; a
     * target given to the constructor is kept over the recorded one.
     */
    private RemoteName detachedTarget;
    private BranchPattern detachedBranch;
    private long detachedRevision;
    /**
     * Current step; read by the switch in runState and persisted through saveState after each
     * change.
     */
    private DetachedFetchStep state;
    private FetchedCommitListener commitListener;

    private ProgressListener progressListener;
    private UpdatePolicy policy;

    /**
     * Zero leaves the fetcher's entry limit alone and skips repacking after each fetch pass.
     */
    private long packThreshold;
    private GitSvnBridge2 detachedContext;
    /**
     * When true, checkout does not advance the saved step to DETACHED_FETCH; the flag is also
     * handed to CheckoutOperation.
     */
    private boolean resume;

    /**
     * continueOnly is fixed to true here, so unless detachOnly is set, restoreDetachedState
     * requires an existing record.
     */
    public DetachedFetchTask(GitSvnBridge2 bridge, boolean detachOnly, SyncHandler handler) {
        super(bridge);
        this.detachOnly = detachOnly;
        this.continueOnly = true;
        skipFinish = false;
        skipJoin = false;
        this.handler = handler;
        this.policy = UpdatePolicy.defaults();
    }

    /**
     * The continueOnly argument is stored in resume, not in the continueOnly field, which is fixed
     * to true, so this constructor can only continue a recorded fetch.
     */
    public DetachedFetchTask(GitSvnBridge2 bridge, boolean continueOnly, boolean skipJoin, boolean skipFinish,
                             SyncHandler handler) {
        super(bridge);
        this.continueOnly = true;
        this.detachOnly = false;
        this.resume = continueOnly;
        this.skipJoin = skipJoin;
        this.skipFinish = skipFinish;
        this.handler = handler;
        this.policy = UpdatePolicy.defaults();
    }


    /**
     * continueOnly is false, so an existing record with a different target, branch or revision
     * makes restoreDetachedState throw.
     */
    public DetachedFetchTask(GitSvnBridge2 bridge, RemoteName target, BranchPattern branch, long rev,
                             boolean continueOnly, boolean skipJoin,
                             boolean skipFinish, SyncHandler handler) {
        super(bridge);
        this.continueOnly = false;
        this.detachOnly = false;
        this.detachedTarget = target;
        this.detachedBranch = branch;
        this.detachedRevision = rev;
        this.resume = continueOnly;
        this.skipJoin = skipJoin;
        this.skipFinish = skipFinish;
        this.handler = handler;
        this.policy = UpdatePolicy.defaults();
    }

    /**
     * False when no subsection list exists under BACKUP_REMOTE_NAME, as well as when the list
     * lacks the target's string form.
     */
    static boolean isBackupRemoteTracked(GitSvnBridge2 bridge, RemoteName target) {
        FetchState svnState = bridge.getSvnState();
        Set<String> configuredRemotes = svnState.getSubsectionNames(BACKUP_REMOTE_NAME);
        return configuredRemotes != null && configuredRemotes.contains(target.toString());
    }

    @Override
    protected void runTask(ProgressMonitor monitor) {
        // detachOnly only discards the saved record; nothing is fetched.
        if (detachOnly) {
            finishTask();
        } else {
            // Must come first: runState reads detachedTarget and state, which restoreDetachedState
            // sets.
            restoreDetachedState();
            runState(monitor);
        }
    }

    @Override
    protected void validate() {

    }

    @SuppressWarnings("WeakerAccess")
    public void setCallback(FetchedCommitListener commitListener) {
        this.commitListener = commitListener;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @SuppressWarnings("WeakerAccess")
    public UpdatePolicy getFetchPolicy() {
        return policy;
    }

    public void setFetchPolicy(UpdatePolicy policy) {
        this.policy = policy;
    }

    public void setPackThreshold(long elements) {
        this.packThreshold = elements;
    }

    private void runState(ProgressMonitor monitor) {
        // May set FINISHED, which matches no case below, so an empty main remote skips every step.
        finishIfNothingToFetch();

        // There are no breaks: execution starts at the recorded step and falls through every later
        // one, so a record of DETACHED_FETCH runs fetch then join. skipJoin guards the fetch step
        // and skipFinish guards the join step.
        switch (state) {
            case NOT_STARTED:
            case DETACHED_CHECKOUT:
                checkoutDetached(Preconditions.checkNotNull(detachedBranch), detachedRevision, monitor);
                if (!resume) {
                    state = DetachedFetchStep.DETACHED_FETCH;
                    saveState(state);
                }

            case DETACHED_FETCH:
                if (!skipJoin) {
                    fetchDetached(monitor);
                    state = DetachedFetchStep.DETACHED_JOIN;
                    saveState(state);
                }

            case DETACHED_JOIN:
                if (!skipFinish) {
                    joinDetached(monitor);
                    state = DetachedFetchStep.FINISHED;
                    saveState(state);
                }
        }

        // Reached only after the join ran or when nothing was to be fetched; otherwise the record
        // stays for a later continue.
        if (state == DetachedFetchStep.FINISHED) {
            clearDetachedState();
        }
    }

    private void finishIfNothingToFetch() {
        SvnRemoteConfig remoteConfig = bridge.getRemoteConfig()
                .getRemote(detachedTarget);
        SvnRemote remote = bridge.newSvnRemote(remoteConfig);
        // A main remote with no revisions leaves nothing to copy.
        if (remote.getRevisionCount() <= 0) {
            state = DetachedFetchStep.FINISHED;
            clearDetachedState();
        }
    }

    @SneakyThrows
    private void restoreDetachedState() {
        FetchState svnState = bridge.getSvnState();
        RemoteName target = svnState.getTarget();
        // A recorded target is what marks an earlier run as started.
        boolean detachedStarted = (target != null);
        if (continueOnly && !detachedStarted) {
            throw new RepositoryException("Cannot continue detached fetch: it is not started");
        }
        // A fresh start over an existing record is let through only when branch, target and
        // revision all equal the recorded ones; the error shows a recorded revision of -1 as HEAD,
        // otherwise as r plus the number.
        if (!continueOnly && detachedStarted) {
            BranchPattern recordedBranch = svnState.getBranch(target);
            long recordedRevision = svnState.getRevision();
            if (!java.util.Objects.equals(recordedBranch, detachedBranch)
                    || !java.util.Objects.equals(target, detachedTarget)
                    || recordedRevision != detachedRevision) {
                throw new RepositoryException("Cannot start detached fetch: you should continue or abort the previous one" +
                        (recordedBranch != null ? " (" + recordedBranch.getName() + ", " +
                                (recordedRevision == -1 ? "HEAD" : "r" + recordedRevision) + ")" : ""));
            }
        }

        if (!detachedStarted) {
            state = DetachedFetchStep.NOT_STARTED;
            Preconditions.checkNotNull(detachedTarget);
        } else {
            // A target given to the constructor wins; branch, revision and step always come from
            // the record, and a missing branch or step is rejected below.
            if (detachedTarget == null) {
                detachedTarget = target;
            }
            detachedBranch = svnState.getBranch(target);
            detachedRevision = svnState.getRevision();
            state = svnState.getState();
            if (detachedBranch == null || state == null) {
                throw new RepositoryException("Bad detached fetch state format: abort or repair it manually");
            }
            // A run stopped during checkout may have left the backup remote unregistered, so it is
            // added to the remote registry and saved before resuming.
            if ((state == DetachedFetchStep.DETACHED_CHECKOUT)
                    && !isBackupRemoteTracked(bridge, target)) {
                SvnRemoteConfig backupRemote = new SvnRemoteConfig(bridge, target, svnState, BACKUP_REMOTE_NAME);
                RemoteRegistry remoteConfig = bridge.getRemoteConfig();
                remoteConfig.addRemote(backupRemote);
                remoteConfig.save(bridge, bridge.getGitConfig(), svnState);
            }
            // The current policy's options replace the fetch revision saved with the record.
            svnState.setFetchRevision(policy.getOptions());
        }
    }

    @Override
    protected void onFinish() {
        // Replaces the caller's listener with NONE once the task ends.
        setCallback(FetchedCommitListener.NONE);
    }

    private void checkoutDetached(BranchPattern branch, long rev, ProgressMonitor monitor) {
        // Saved before any work so an interruption resumes at checkout.
        state = DetachedFetchStep.DETACHED_CHECKOUT;
        saveState(state);

        FetchState svnState = bridge.getSvnState();

        // Records target, branch and revision; restoreDetachedState reads these back on a later
        // run.
        svnState.setDetached(detachedTarget, detachedBranch, rev);
        svnState.setFetchRevision(policy.getOptions());
        svnState.save();

        CheckoutOperation detachedCheckout = new CheckoutOperation(bridge, RemoteName.ALL,
                branch, rev, resume, handler);
        detachedCheckout.setCommitListener(commitListener);
        detachedCheckout.setStrategy(policy);

        detachedCheckout.run(monitor);
    }

    private void fetchDetached(ProgressMonitor monitor) {
        // Saved first so an interrupted preparation resumes at this step.
        state = DetachedFetchStep.DETACHED_FETCH;
        saveState(state);

        RemoteName target = detachedTarget;
        SvnRemoteConfig remoteConfig = getDetachedContext().getRemoteConfig()
                .findRemote(target);
        // Register the remote in the detached repository when it is missing
        if (remoteConfig == null) {
            // The backup remote config from the main state, moved to the detached context,
            // supplies the root URL, branch layout, base URL and UUID rewrite for the detached
            // remote.
            SvnRemoteConfig remote = new SvnRemoteConfig(bridge, detachedTarget,
                    bridge.getSvnState(), DetachedFetchTask.BACKUP_REMOTE_NAME)
                    .relocateTo(getDetachedContext());
            BranchLayout layout = remote.getBranchConfig();
            SvnRemoteConfig detachedRemote = new SvnRemoteConfig(target, remote.getRootUrl(),
                    layout, remote.getBaseUrl(), remote.getRewriteUuid(), true)
                    .relocateTo(getDetachedContext());
            // Prepares the detached repository from the main remote's root URL and layout,
            // starting from the fetch revision saved in the main state.
            DetachedRepositoryPreparer preparer = new DetachedRepositoryPreparer(getDetachedContext(),
                    remote.getRootUrl(), layout, target, bridge.getSvnState().getFetchRevision());
            preparer.setCompatibilityMode(bridge.isCompatibilityMode());
            preparer.run(monitor);

            // The context is reopened after preparation and again after the config save, before
            // the fetch reads it.
            getDetachedContext().reopen();

            RemoteRegistry config = getDetachedContext().getRemoteConfig();
            config.addRemote(detachedRemote);
            config.save(getDetachedContext(), getDetachedContext().getGitConfig(), getDetachedContext().getSvnState());

            getDetachedContext().reopen();
        }
        fetchUntilCaughtUp(monitor);
    }

    /**
     * Fetches into the detached repository until its latest revision is at least the main
     * remote's. The main remote may move ahead while a fetch runs. A pass that leaves the latest
     * revision where it was also ends the loop, since the next one would repeat it.
     */
    private void fetchUntilCaughtUp(ProgressMonitor monitor) {
        SvnRemoteConfig remoteConfig = bridge.getRemoteConfig()
                .getRemote(detachedTarget);
        SvnRemote oldRemote = bridge.newSvnRemote(remoteConfig);

        SvnRemoteConfig newRemoteConfig = getDetachedContext().getRemoteConfig()
                .getRemote(detachedTarget);
        SvnRemote newRemote = getDetachedContext().newSvnRemote(newRemoteConfig);
        int detachedFetches = 0;
        // Holds the detached end revision at the start of the previous pass; it is only compared
        // once at least one pass has run.
        long passStart = Long.MIN_VALUE;
        while(true) {
            long oldRevision = oldRemote.getEndRevision();
            long newRevision = newRemote.getEndRevision();
            if (newRevision >= oldRevision) {
                break;
            };
            if (detachedFetches > 0) {
                Preconditions.log().info("The detached repository has been cloned to revision " + newRevision
                    + " but the latest fetched revision of the main repository is now " + oldRevision
                    + ", run background fetch once again to reach that revision (" + detachedFetches + " fetches are already performed)");
                // For example, detached at 100 before a pass and still at 100 after, with main at
                // 150, stops the loop instead of repeating the same fetch.
                if (newRevision == passStart) {
                    break;
                }
            }
            passStart = newRevision;

            state = DetachedFetchStep.DETACHED_FETCH;
            saveState(state);

            GluedFetcher detachedFetcher = new GluedFetcher(getDetachedContext(),
                    newRemoteConfig.getRemoteName(),
                    handler);
            // The policy's listener is the default; a listener set with setCallback replaces it
            // further down.
            detachedFetcher.setFetchListener(policy.getCommitListener());

            FetchOptions detachedFetchOptions = policy.getOptions();

            // -1 means no target revision is set. Otherwise fetching goes up to the larger of the
            // spec and the main latest revision: spec 120 with main at 150 gives 150, and the spec
            // is updated to match.
            if (detachedFetchOptions.getTargetRevision() != -1) {
                long nextTarget = oldRevision;
                nextTarget = Math.max(detachedFetchOptions.getTargetRevision(), nextTarget);
                detachedFetcher.setTargetRevision(nextTarget);
                // Writing the raised target back into the options means the next pass takes its
                // maximum from it.
                detachedFetchOptions.setTargetRevision(nextTarget);
            }

            detachedFetcher.setLocalBranchToCheckout(null);
            detachedFetcher.setBranchBindingToCheckout(null);
            if (commitListener != null) detachedFetcher.setFetchListener(commitListener);
            detachedFetcher.setProgress(progressListener);
            if (packThreshold != 0) {
                detachedFetcher.setMaxEntries(packThreshold);
            }
            // Once the detached repository has revisions, the lowest revision is set to -1, that is no
            // minimum. Otherwise the fetcher's default is kept.
            if (newRevision > 0) {
                detachedFetcher.setTargetMinimalRevision(-1L);
            }
            detachedFetcher.setRetryPolicy(RetryPolicy.attempts(3));
            detachedFetcher.run(monitor);
            if (packThreshold != 0) {
                // detachedContext is read directly here; it is non-null because getDetachedContext
                // already ran earlier in this pass.
                Preconditions.log().info("Packing " + detachedContext.getLayout().getRoot() + " for better performance.");
                handler.createRepository(getDetachedContext(), true, false);
            }
            detachedFetches ++;
        }
    }

    private void joinDetached(ProgressMonitor monitor) {
        // Catches up again first, because the main remote may have moved since the fetch step
        // ended, or that step was skipped with skipJoin.
        fetchUntilCaughtUp(monitor);
        monitor.onAdvance(1, 10);

        state = DetachedFetchStep.DETACHED_JOIN;
        // Saved before the join so an interrupted join is retried on the next run.
        saveState(state);
        handler.createRepository(getDetachedContext(), true, true);

        BranchJoiner joiner = new BranchJoiner(bridge, detachedTarget, handler);
        joiner.run(monitor);
    }

    /**
     * Writes the step at once, so the record always names the last step that began.
     */
    private void saveState(DetachedFetchStep detachState) {
        FetchState svnState = bridge.getSvnState();
        svnState.setState(detachState);
        svnState.save();
    }

    private void finishTask() {
        clearDetachedState();
    }

    /**
     * With the record cleared, restoreDetachedState sees no target and treats the next run as a
     * new start.
     */
    private void clearDetachedState() {
        FetchState svnState = bridge.getSvnState();
        svnState.clear();
        svnState.save();
    }

    /**
     * Created once on the layout's detached directory and cached, so every caller and every reopen
     * share the same context.
     */
    private GitSvnBridge2 getDetachedContext() {
        if (this.detachedContext == null) {
            this.detachedContext = bridge.withDirectory(bridge.getLayout().getDetachedDir());
        }
        return this.detachedContext;
    }
}
