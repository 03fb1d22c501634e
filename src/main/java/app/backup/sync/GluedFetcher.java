/*
 * Fetches Subversion revisions of one remote into the local repository through a GitSvnBridge2,
 * one batch at a time. runTask loads the stored flags and last revision, then fetchRange picks the
 * target revision and fetchToRevision works out where to start. fetchWithRetry repeats fetchChunk
 * when a transient failure occurs. fetchChunk builds a FanOutEditor chain, walks the log with a
 * LogIterator and groups entries into BatchResult objects: several per batch in glue mode, one
 * otherwise. For each batch it drives SVNRepository update and switch calls, then records the
 * revision; settings must be set, by reset or setSettings, before any option setter is called.
 */
package app.backup.sync;

import app.svn.branch.BranchLayout;
import app.svn.branch.CommitUtils;
import app.svn.branch.SvnRemote;
import app.svn.branch.FetchState;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.PathUtils;
import app.svn.branch.LogRevision;
import app.svn.branch.MonitorAdapter;
import app.svn.branch.PathEntry;
import app.svn.branch.PathEntryMap;
import app.svn.branch.StringPair;
import app.svn.branch.Preconditions;
import app.svn.branch.RemoteRegistry;
import app.svn.branch.RevisionResolver;
import app.svn.branch.RevisionSpec;
import app.svn.branch.RevisionRefNamer;
import app.svn.branch.SvnRemoteConfig;
import app.svn.branch.UpdateReporter;
import app.svn.branch.common.io.CloseGuard;
import app.svn.branch.editor.ChangeEditor;
import app.svn.edit.CommitPolicy;
import app.svn.branch.editor.CopyEditor;
import app.svn.edit.DeferredDirEditor;
import app.svn.branch.editor.DirectReplayContext;
import app.svn.edit.EditContext;
import app.svn.edit.ErrorWrappingEditor;
import app.svn.edit.FanOutEditor;
import app.svn.edit.FetchEditor;
import app.svn.edit.RevisionEditor;
import app.svn.edit.EmptyEditor;
import app.svn.branch.editor.LogReplayer;
import app.svn.branch.editor.PathEditor;
import app.svn.edit.PathFilter;
import app.svn.branch.editor.PrefixedEditor;
import app.svn.branch.editor.SvnPropertyLogger;
import app.svn.edit.EditCallbacks;
import app.svn.branch.filter.RevisionFilter;
import app.svn.branch.log.LogIterator;
import app.svn.branch.log.LogRange;
import mailmap.PersonMapper;
import app.svn.errors.IssueCode;
import app.svn.errors.IssueException;
import app.process.errors.RepositoryException;
import app.svn.errors.TransientException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.internal.wc.SVNCancellableEditor;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.util.SVNDebugLog;

public class GluedFetcher extends BaseOperation {

  /**
   * Sentinel for a revision that is not known yet. It starts firstRevision and is compared against
   * lastRevision and the current state revision.
   */
  public static final long INVALID_REVISION = -1L;

  /**
   * Identifies the remote whose state is read and written, including when remoteConfig is null and
   * the remote is looked up in the registry at run time.
   */
  private final RemoteName remoteName;
  private final SyncHandler syncHandler;
  /**
   * May be null when built from a RemoteName; runTask then resolves the remote through
   * bridge.getRemoteConfig().
   */
  private final SvnRemoteConfig remoteConfig;
  /**
   * Shared with the editors and replayers built in fetchChunk; its snapshot is compared with
   * maxEntries to end a fetchChunk call early.
   */
  private final Counter counter;
  private FetchedCommitListener fetchListener;
  /**
   * These five flags are copied from the persisted FetchState by loadFetchState and passed
   * unchanged into every editor and replayer built for a chunk.
   */
  private boolean ignoreHistory;
  private boolean keepMerges;
  private boolean keepRenames;
  private boolean detectCopies;
  private boolean includeReplace;
  private UpdatePolicy settings;
  /**
   * Per-remote last revision from the loaded state; INVALID_REVISION means none is stored, which
   * lets recordStartRevision fill it in.
   */
  private long lastRevision;
  private RevisionFilter revisionFilter;
  private ProgressListener progress;
  private RevisionRefNamer refNamer;
  private CommitPolicy commitPolicy;
  private EmptyEditor branchFilter;
  private RevisionResolver revisionResolver;
  private RetryPolicy retryPolicy;
  private RenameListener renameListener;
  /**
   * Holds the head revision once firstRevisionOf has asked the remote for it, so later calls on
   * the same object reuse that value.
   */
  private long firstRevision;
  /**
   * Upper bound on counter.snapshot(); the chunk loop keeps going only while the snapshot is at
   * most this value. The default leaves the loop bounded only by the log.
   */
  private long maxEntries = Long.MAX_VALUE;

  /**
   * Binds an explicit configuration; its remote name is taken from that configuration so state
   * lookups use the same name.
   */
  public GluedFetcher(GitSvnBridge2 client, SvnRemoteConfig remoteConfig, SyncHandler syncHandler) {
    this(client, remoteConfig.getRemoteName(), remoteConfig, syncHandler);
  }

  /**
   * Leaves remoteConfig null, so runTask looks the remote up by name in the bridge's registry.
   */
  public GluedFetcher(GitSvnBridge2 client, RemoteName remoteName, SyncHandler syncHandler) {
    this(client, remoteName, null, syncHandler);
  }

  private GluedFetcher(GitSvnBridge2 client, RemoteName remoteName, SvnRemoteConfig remoteConfig, SyncHandler syncHandler) {
    // firstRevision starts unset so the first fetchRange call asks the remote for its head
    // revision.
    super(client);
    this.syncHandler = syncHandler;
    this.remoteName = remoteName;
    this.remoteConfig = remoteConfig;
    this.counter = new Counter();
    this.firstRevision = INVALID_REVISION;
    this.retryPolicy = RetryPolicy.DEFAULT;
  }

  @Override
  protected void validate() {
    // Rejects a target of zero or below, except -1 which means HEAD, and a set target below the
    // minimal revision; for example target 50 with minimal 60 fails the second check.
    FetchOptions options = settings.getOptions();
    Preconditions.checkArgument(options.getTargetRevision() == -1 || options.getTargetRevision() > 0);
    Preconditions.checkArgument(options.getTargetRevision() == -1 || options.getTargetRevision() >= options.getTargetMinimalRevision());
    // These three have no fallback later on, so a missing value is caught here instead of deep
    // inside the replay.
    Preconditions.checkNotNull(fetchListener);
    Preconditions.checkNotNull(syncHandler);
    Preconditions.checkNotNull(revisionFilter);
  }

  @Override
  protected void runTask(ProgressMonitor monitor) throws RepositoryException {
    // Must come first: fetchChunk and the fetch helpers read the flags and lastRevision that this
    // fills in.
    loadFetchState();
    if (branchFilter == null && !bridge.isBare()) {
      // A work tree gets the .gitignore files that svn:ignore asks for.
      setBranchFilter(new GitIgnoreWriter(bridge));
    }
    // The registry is read here but used only when no explicit remoteConfig was given.
    RemoteRegistry config = bridge.getRemoteConfig();
    if (remoteConfig != null) {
      fetchRange(bridge.newSvnRemote(remoteConfig), monitor);
    } else {
      SvnRemoteConfig remote = config.getRemote(remoteName);
      fetchRange(bridge.newSvnRemote(remote), monitor);
    }
  }

  @Override
  protected void reset() {
    // Puts each collaborator back to its default; nulls here (branch filter, rename listener) mean
    // "none" and are handled where they are used.
    setSettings(UpdatePolicy.defaults());
    setFetchListener(FetchedCommitListener.DEFAULT);
    setRevisionFilter(RevisionFilter.ALL);
    // setAuthorMapper builds a new UpdatePolicy around the current options, so setSettings must
    // run before it. Calling setSettings afterwards drops the mapper, as well as every value
    // stored through the option setters below.
    setAuthorMapper(PersonMapper.DEFAULT_MAPPER);
    // Default ref namer, commit policy and revision resolver are handed to each replayer as
    // batches are collected.
    setRefNamer(RevisionRefNamer.DEFAULT);
    setCommitPolicy(CommitPolicy.KEEP_ALL);
    // A null branch filter lets runTask install a GitIgnoreWriter when the repository has a work
    // tree.
    setBranchFilter(null);
    setRevisionResolver(RevisionResolver.DEFAULT);
    // Same default the constructor sets; fetchWithRetry also falls back to it when this field is
    // null.
    setRetryPolicy(RetryPolicy.DEFAULT);
    setRenameListener(null);
  }

  public void setSettings(UpdatePolicy settings) {
    this.settings = settings;
  }

  public void setRevisionFilter(RevisionFilter revisionFilter) {
    this.revisionFilter = revisionFilter;
  }

  public void setFetchListener(FetchedCommitListener fetchListener) {
    this.fetchListener = fetchListener;
  }

  /**
   * Option setters write into settings.getOptions(), so they need settings set first
   * (reset or setSettings). A later setSettings discards what they stored.
   */
  public void setLocalBranchToCheckout(RefName localBranchToCheckout) {
    settings.getOptions().setLocalBranchToCheckout(localBranchToCheckout);
  }

  public void setBranchBindingToCheckout(BranchPattern branchBindingToCheckout) {
    settings.getOptions().setBranchBindingToCheckout(branchBindingToCheckout);
  }

  public void setGlueFeature(boolean glueFeature) {
    settings.getOptions().setGlueFeature(glueFeature);
  }

  public void setSendCopyFroms(boolean sendCopyFroms) {
    settings.getOptions().setSendCopyFroms(sendCopyFroms);
  }

  public void setTargetRevision(long targetRevision) {
    settings.getOptions().setTargetRevision(targetRevision);
  }

  public void setTargetMinimalRevision(long targetMinimalRevision) {
    settings.getOptions().setTargetMinimalRevision(targetMinimalRevision);
  }

  public void setUseLastModifiedRevision(boolean useLastModifiedRevision) {
    settings.getOptions().setUseLastModifiedRevision(useLastModifiedRevision);
  }

  public void setGitSvnCompatibleParentSearching(boolean gitSvnCompatibleParentSearching) {
    settings.getOptions().setGitSvnCompatibleParentSearching(gitSvnCompatibleParentSearching);
  }

  public void setIncludeReplaceFlag(boolean includeReplaceFlag) {
    settings.getOptions().setIncludeReplaceFlag(includeReplaceFlag);
  }

  public void setCreateEmptyDirectories(boolean createEmptyDirectories) {
    settings.getOptions().setCreateEmptyDirectories(createEmptyDirectories);
  }

  public void setSubstituteMergeParents(Collection substituteMergeParents) {
    settings.getOptions().setSubstituteMergeParents(substituteMergeParents);
  }

  public void setSubstituteRevision(long substituteRevision) {
    settings.getOptions().setSubstituteRevision(substituteRevision);
  }

  public void setProgress(ProgressListener listener) {
    this.progress = listener;
  }

  public void setAuthorMapper(PersonMapper authorMapper) {
    // Builds a new policy around the current options with the given mapper; the mapper is later
    // passed to LogRange to map authors.
    settings = new UpdatePolicy(settings.getOptions(), authorMapper);
  }

  public void setRefNamer(RevisionRefNamer refNamer) {
    this.refNamer = refNamer;
  }

  public void setCommitPolicy(CommitPolicy commitPolicy) {
    this.commitPolicy = commitPolicy;
  }

  public void setBranchFilter(EmptyEditor branchFilter) {
    this.branchFilter = branchFilter;
  }

  public void setRevisionResolver(RevisionResolver revisionResolver) {
    this.revisionResolver = revisionResolver;
  }

  public void setRetryPolicy(RetryPolicy retryPolicy) {
    this.retryPolicy = retryPolicy;
  }

  public void setRenameListener(RenameListener renameListener) {
    this.renameListener = renameListener;
  }

  public void setMaxEntries(long maxEntries) {
    // Checked after each batch; the loop stops once the counter snapshot goes above this value,
    // without checking out a branch or recording the final revision.
    this.maxEntries = maxEntries;
  }

  public void setOptimizeMinimalRevisionFetch(boolean optimizeMinimalRevisionFetch) {
    settings.getOptions().setOptimizeMinimalRevisionFetch(optimizeMinimalRevisionFetch);
  }

  private void loadFetchState() {
    // The flags below are re-read from persistent state on each run, so changes stored between
    // runs take effect.
    FetchState state = bridge.getSvnState();
    state.load();
    ignoreHistory = state.isIgnoreHistory();
    keepMerges = state.isKeepMerges();
    keepRenames = state.isKeepRenames();
    detectCopies = state.isDetectCopies();
    includeReplace = state.isIncludeReplace();
    // Keyed by remote name; a value of INVALID_REVISION lets recordStartRevision decide the start
    // later.
    lastRevision = state.getLastRevision(remoteName);
  }

  private void fetchRange(SvnRemote root, ProgressMonitor monitor) throws RepositoryException {
    FetchOptions options = settings.getOptions();
    // A target of -1 is logged as HEAD; any other value is logged as the number itself.
    Preconditions.log().info("Fetching " + root.getSvnRemoteConfig().getRootUrl() + " up to revision=" + (options.getTargetRevision() == -1 ? "HEAD" : options.getTargetRevision()));
    // rootRevision is the cached head revision, so HEAD fetches stop there and explicit targets
    // are checked against it.
    long rootRevision = firstRevisionOf(root);
    if (options.getTargetRevision() == -1) { //HEAD
      fetchToRevision(rootRevision, monitor, root);
    } else if (options.getTargetRevision() > rootRevision) {
      throw new RepositoryException("Revision r" + options.getTargetRevision() + " is not present at " + root.getUrl());
    } else {
      fetchToRevision(options.getTargetRevision(), monitor, root);
    }
  }

  private long firstRevisionOf(SvnRemote root) {
    // Only the first call contacts the remote; later calls return the cached head even if the
    // repository has moved on since.
    if (firstRevision == INVALID_REVISION) {
      firstRevision = root.getHeadRevision();
    }
    return firstRevision;
  }

  private void fetchToRevision(final long toRevision, ProgressMonitor monitor, SvnRemote root) throws RepositoryException {
    FetchOptions options = settings.getOptions();
    // The end revision already held for this remote; -1 means nothing has been fetched yet and
    // becomes 0.
    long startRevision = root.getEndRevision();
    startRevision = startRevision == -1 ? 0 : startRevision;
    // In path-based mode the minimal revision is forced to the target, so the fetch covers only
    // the last revision; otherwise the start revision is stored when none is stored yet.
    if (isPathBased()) {
      options.setTargetMinimalRevision(toRevision);
    } else {
      recordStartRevision(root);
    }
    long fetchStart;
    // With no minimal revision the range starts at 0. Otherwise it starts one below the minimal
    // revision, so that revision itself is fetched, and the minimal revision is written to a fresh
    // FetchState only if it differs from what is stored.
    if (options.getTargetMinimalRevision() == -1) {
      fetchStart = 0;
    } else {
      fetchStart = options.getTargetMinimalRevision() - 1;
      FetchState commitState = new FetchState(bridge.getLayout().getAdminDir(), bridge);
      commitState.load();
      if (commitState.getLastRevision(root.getRemoteName()) != options.getTargetMinimalRevision()) {
        commitState.setLastRevision(root.getRemoteName(), options.getTargetMinimalRevision());
        commitState.save();
      }
    }
    // The range never goes back below what is already fetched. For example, with end 50 and
    // minimal 80 the start is 79 and counts as a first fetch; with end 90 it stays 90.
    fetchStart = Math.max(startRevision, fetchStart);
    // Nothing is left to fetch once the start reaches the target; path-based mode still goes on so
    // the single revision is replayed.
    if (fetchStart >= toRevision && !isPathBased()) {
      return;
    }
    // The last argument is true only when the minimal revision moved the start past the fetched
    // end, which makes fetchChunk treat the range as a fresh root copy.
    fetchWithRetry(fetchStart, toRevision, monitor, root, fetchStart > startRevision);
  }

  private void recordStartRevision(SvnRemote root) {
    FetchOptions options = settings.getOptions();
    // A revision already known, from loadFetchState or an earlier call, is kept.
    if (lastRevision != INVALID_REVISION) {
      return;
    }
    // Falls back first to the remote's recorded revision, then to the minimal target revision; the
    // result is saved only when it differs from the stored one.
    lastRevision = root.getRecordedRevision();
    if (lastRevision == INVALID_REVISION) {
      lastRevision = options.getTargetMinimalRevision();
    }
    FetchState state = new FetchState(bridge.getLayout().getAdminDir(), bridge);
    state.load();
    if (state.getLastRevision(root.getRemoteName()) != lastRevision) {
      state.setLastRevision(root.getRemoteName(), lastRevision);
      state.save();
    }
  }

  private void fetchWithRetry(final long fromRevision,
                              final long toRevision,
                              ProgressMonitor monitor,
                              SvnRemote root,
                              final boolean isFirstFetch) throws RepositoryException {
    // The loop uses up attempts on the result of copy(), not on the field, and falls back to the
    // default when no policy is set.
    RetryPolicy retryPolicy = (this.retryPolicy == null ? RetryPolicy.DEFAULT : this.retryPolicy).copy();
    // One-element arrays are shared with the RetryingMonitor, so counts and the session flag it
    // updates are visible here after a failure.
    long[] fetchedBeforeSession = {0L};
    long[] fetchedInCurrentSession = {0L};
    boolean[] fetchSessionResult = new boolean[1];
    TransientException exception = null;
    while (retryPolicy.hasMore()) {
      try {
        // Cleared before each attempt; if it is set when the attempt fails, the policy is reset
        // instead of backing off.
        fetchSessionResult[0] = false;
        fetchChunk(fromRevision, toRevision, new RetryingMonitor(this, fetchSessionResult, monitor, fetchedBeforeSession, fetchedInCurrentSession), root,
                   isFirstFetch);
        // On success any earlier transient failure is forgotten, so nothing is thrown after the
        // loop.
        exception = null;
        break;
      } catch (TransientException e) {
        exception = e;
        if (fetchSessionResult[0]) {
          retryPolicy.reset();
        } else {
          retryPolicy.backOff();
        }
        if (retryPolicy.hasMore()) {
          Preconditions.log().warn("Temporary network problems, retrying", exception);
        }
        // Work counted in the failed session is added to the earlier total, and the next session
        // starts its count at zero.
        fetchedBeforeSession[0] += fetchedInCurrentSession[0];
        fetchedInCurrentSession[0] = 0;
      } catch (RepositoryException re) {
        // Non-transient failures end the loop: handleFetchError always throws, either a more
        // specific error or the original one.
        handleFetchError(toRevision, root, re, re);
      }
    }
    // Reached with a stored exception only when the policy ran out of attempts after a transient
    // failure.
    if (exception != null) {
      throw exception;
    }
  }

  private void handleFetchError(long toRevision, SvnRemote root, Throwable failure, RepositoryException original)
    throws RepositoryException {
    // Walks the cause chain looking for the possible-corruption code. If the server confirms a bad
    // revision through RevisionSearch, a specific error with recovery steps replaces the original;
    // otherwise the search moves on to the cause.
    if (failure instanceof IssueException && ((IssueException)failure).getCode() == IssueCode.MAYBE_ISSUE4129) {
      long revisionInRepository;
      try {
        revisionInRepository = RevisionSearch.findRevisionInRepository(root, toRevision);
      } catch (RepositoryException e) {
        throw new RepositoryException("An error occurred while checking, if Subversion repository is corrupted: " + e.getMessage(), original);
      }
      if (SVNRevision.isValidRevisionNumber(revisionInRepository)) {
        throw new IssueException(IssueCode.ISSUE4129, "The Subversion repository is corrupted at revision r" + revisionInRepository +
                                                      " because of Subversion issue http://subversion.apache.org/docs/issue4129 .\n" +
                                                      "To prevent this error in the future, " +
                                                      "update your Subversion server version to 1.7.5 or to 1.6.18.\n" +
                                                      "To recover your repository perform svnadmin dump/load procedure:\n" +
                                                      "$ svnadmin dump path/to/svn/repository > repo.dump\n" +
                                                      "$ svnadmin create path/for/recovered/svn/repository\n" +
                                                      "$ svnadmin load path/for/recovered/svn/repository < repo.dump\n" +
                                                      "After that please re-clone the repository.", original);
      }
    }
    // Once the chain ends without a confirmed corruption, the original exception is rethrown
    // unchanged.
    Throwable cause = failure.getCause();
    if (cause != null) {
      handleFetchError(toRevision, root, cause, original);
    } else {
      throw original;
    }
  }

  private void fetchChunk(long fetchStart,
                          long toRevision,
                          ProgressMonitor monitor,
                          SvnRemote root,
                          boolean isFirstChunkOfRange) throws RepositoryException {
    Preconditions.checkArgument(toRevision >= 0);
    Preconditions.checkArgument(fetchStart >= 0);
    // An end revision below 1 means nothing has been fetched, which allows the initial branch
    // checkout and full root replay.
    boolean isEmpty = root.getEndRevision() < 1;
    FetchOptions options = this.settings.getOptions();
    // Pending data from an earlier run is dropped unless the options ask to keep it.
    if (!options.isKeepPending()) {
      root.clearPending();
    }
    // Checks the repository UUID against the remote before anything is written.
    CommitUtils.checkSvnUuid(root);
    SvnRemoteConfig config = root.getSvnRemoteConfig();
    BranchLayout configInLayout = config.getBranchConfig();
    // The branch to check out defaults to the layout's trunk when no binding is set; without a
    // trunk or a local branch no checkout happens.
    BranchPattern targetBranch = options.getBranchBindingToCheckout() == null ? configInLayout.getTrunk() : options.getBranchBindingToCheckout();
    RefName currentBranch = options.getLocalBranchToCheckout();
    if (isEmpty && targetBranch != null && currentBranch != null && !bridge.isBare()) {
      // The branch to check out tracks, and an unborn HEAD names it, before the replay, so only its
      // svn:ignore reaches the work tree.
      bridge.trackPattern(currentBranch, remoteName, targetBranch);
      if (bridge.findObject(RefName.HEAD_REF) == null) {
        RefUpdateOperation.linkHeadTo(bridge, currentBranch);
      }
    }
    // The guard is shared with the replayers and CopyEditor and is released in the finally block
    // below.
    CloseGuard closer = CloseGuard.EMPTY;
    FanOutEditor fanOutEditor = new FanOutEditor(config.getBranchConfig(), monitor, counter);
    // Tracks the start of the next batch's diff; after each batch it moves to that batch's
    // revision.
    long prevFetchStart = fetchStart;
    // Leaving this block by "break" goes on to the checkout below; finishing it otherwise returns right away
    startReplay:
    {
      try {
        RevisionEditor fetchEditor;
        LogReplayer logReplayer;
        EditContext editor;
        String fetchPath = ""; // the session is at the remote's URL, where the layout's paths start; svn:mergeinfo paths start at the repository root
        // Glue mode uses one LogReplayer as both context and collector. Otherwise a
        // DirectReplayContext backs a FetchEditor that handles one revision per batch and also
        // takes the substitute revision and merge parents.
        if (options.isGlueFeature()) {
          fetchEditor = null;
          logReplayer = new LogReplayer(bridge, root, options.isGitSvnCompatibleParentSearching(), ignoreHistory, keepMerges, keepRenames, includeReplace, detectCopies, closer, root.getBasePath(), counter);
          editor = logReplayer;
        } else {
          editor = new DirectReplayContext(bridge, root, ignoreHistory, keepMerges, keepRenames, includeReplace, closer);
          logReplayer = null;
          fetchEditor = new FetchEditor(editor, bridge, root, options.isGitSvnCompatibleParentSearching(), root.getBasePath(), detectCopies, counter);
        }
        editor.setRevisionFilter(revisionFilter);
        if (!options.isGlueFeature()) {
          fetchEditor.setCachedRevision(options.getSubstituteRevision());
          fetchEditor.setCachedList(options.getSubstituteMergeParents());
        }
        // Skip filters depend on the stored flags; the SVN, dot and gitmodules filters are always
        // added. The same skip state is later used by leaksOutside to decide whether a copy leaves
        // the fan-out.
        if (ignoreHistory) {
          fanOutEditor.addSkipFilter(PathFilter.HIDDEN_FILTER);
        }
        if (keepMerges) {
          fanOutEditor.addSkipFilter(PathFilter.ADMIN_FILTER);
        }
        if (keepRenames || includeReplace) {
          fanOutEditor.addSkipFilter(PathFilter.EXTERNALS_FILTER);
        }
        fanOutEditor.addSkipFilter(PathFilter.SVN_DIR_FILTER);
        fanOutEditor.addSkipFilter(PathFilter.DOT_FILTER);
        fanOutEditor.addSkipFilter(PathFilter.GITMODULES_FILTER);
        if (includeReplace) {
          fanOutEditor.addSkipFilter(PathFilter.ATTRIBUTES_FILTER);
        }
        // Receives the last revision stored for this remote at the time the chunk starts.
        fanOutEditor.addEditor(new SvnPropertyLogger(bridge.getSvnState().getLastRevision(remoteName)));
        ChangeEditor changeEditor = new ChangeEditor(editor, bridge, root, ignoreHistory, keepMerges, keepRenames, includeReplace);
        CopyEditor copyEditor = new CopyEditor(editor, bridge, root, closer, monitor,
                                               counter, ignoreHistory, keepMerges, keepRenames, includeReplace);
        fanOutEditor.addEditor(changeEditor);
        // The copy editor is inserted while the others are appended, so its position in the
        // fan-out differs from theirs.
        fanOutEditor.insertEditor(copyEditor);
        if (options.isGlueFeature()) {
          fanOutEditor.addEditor(logReplayer);
        } else {
          fanOutEditor.addEditor(fetchEditor);
        }
        // In path-based mode the root starts closed. Otherwise it starts open when a pattern maps
        // the repository root and its ref already exists locally.
        if (isPathBased()) {
          fanOutEditor.setOpened(false);
        } else {
          for (BranchPattern p : (List<BranchPattern>) configInLayout.getAllPatterns()) {
            if ("".equals(p.getPath()) && bridge.findObject(p.matchPath("").getRefName()) != null) {
              fanOutEditor.setOpened(true);
            }
          }
        }
        SVNRepository svnRepository = root.getRepository();
        // Checks the first revision of the range, but never beyond the target. For example, start
        // 100 and target 100 checks r100 rather than r101.
        final long checkFromRevision = Math.min(fetchStart + 1, toRevision);
        SVNDirEntry dirEntry = svnRepository.info("", checkFromRevision);
        // If the remote path exists at neither end of the range there is nothing to replay. The
        // return still runs the finally block but skips checkout and recording.
        if (dirEntry == null && svnRepository.info("", toRevision) == null) {
          return;
        }
        // A root copy replays the whole tree instead of a diff: on an empty remote, on a first
        // chunk of a new range, or in path-based mode.
        boolean rootCopy = isEmpty || isFirstChunkOfRange || isPathBased();
        // For a root copy with last-modified mode on, the log starts at the revision where the
        // path last changed instead of at checkFromRevision.
        LogRange range = new LogRange(root, dirEntry != null && options.isUseLastModifiedRevision() && rootCopy
                                      ? dirEntry.getRevision() : checkFromRevision,
                                      toRevision, this.settings.getAuthorMapper());
        // When the path is missing at the range start, everything is created even if this is not a
        // root copy.
        boolean createEverything = dirEntry == null || rootCopy;
        final LogIterator iterator = range.getIterator();
        RevisionRange pendingCopyRevisions = null;
        do {
          long candidateRev;
          monitor.onStart();
          BatchResult batch;
          if (options.isGlueFeature()) {
            batch = collectBatch(iterator, logReplayer, configInLayout, rootCopy, pendingCopyRevisions,
                                 fanOutEditor.getSkipState());
          } else {
            batch = collectSingle(iterator, fetchEditor, configInLayout, rootCopy, pendingCopyRevisions,
                                  fanOutEditor.getSkipState());
          }
          // A null batch means the log has no more entries within the layout, so control leaves
          // the block and goes to checkout and final recording.
          if (batch == null) {
            break startReplay;
          }
          pendingCopyRevisions = batch.revisionRange;
          // The first batch that creates everything diffs against its own revision; later batches
          // diff against the previous batch's revision.
          candidateRev = createEverything ? batch.revision : prevFetchStart;
          // When the unresolved-copy range lies fully inside (candidateRev, toRevision], copy-from
          // data is not requested for this batch. For example, candidate 100, target 200 and
          // pending [150,160] turn the flag off.
          if (pendingCopyRevisions != null
              && new RevisionRange(candidateRev, RangeMode.EXCLUDING, toRevision, RangeMode.INCLUDING, Long.MAX_VALUE)
                .contains(pendingCopyRevisions)) {
            batch.changed = false;
          }
          // Copy-from arguments are requested only for incremental batches, when the option allows
          // it and the batch stays within the layout.
          batch.changed = batch.changed && options.isSendCopyFroms() && !createEverything && !rootCopy;
          if (progress != null) {
            // Progress reports the remote's stored revision, 0 when none is stored, together with
            // this batch's start and the target.
            long currentRevision = bridge.getSvnState().getLastRevision(remoteName);
            if (currentRevision == INVALID_REVISION) {
              currentRevision = 0;
            }
            progress.onProgress(currentRevision, candidateRev, toRevision);
          }
          commitBatch(batch, root, configInLayout, fanOutEditor, candidateRev, createEverything, fetchPath, monitor);
          // In glue mode the replayer's collected commit is written now, before the revision is
          // recorded.
          commitIfNeeded(logReplayer);
          // Only the first batch of a call can be a root copy or create everything; later batches
          // are incremental.
          rootCopy = false;
          createEverything = false;
          prevFetchStart = batch.revision;
          // Recording after every batch lets a later run resume after the last finished batch if
          // this one stops.
          recordRevision(root, batch.revision);
          // The pending copy range is trimmed past the batch. For example, [100,120] after batch
          // r110 becomes [111,120]; after batch r125 it is cleared.
          if (pendingCopyRevisions != null) {
            if (pendingCopyRevisions.getEnd() <= batch.revision) {
              pendingCopyRevisions = null;
            } else {
              pendingCopyRevisions = new RevisionRange(Math.max(pendingCopyRevisions.getStart(), batch.revision + 1), RangeMode.INCLUDING,
                                                       pendingCopyRevisions.getEnd(),
                                                       RangeMode.INCLUDING, Long.MAX_VALUE);
            }
          }
          // Progress is relative to the chunk start. For example, start 100, target 200 and batch
          // 150 report 50 of 100.
          monitor.onAdvance(Math.max(0, batch.revision - fetchStart), Math.max(0, toRevision - fetchStart));
        } while (counter.snapshot() <= maxEntries); //Divide fetch into smaller parts
      } catch (SVNException e) {
        // Network-type Subversion errors become TransientException so fetchWithRetry may try
        // again; others are wrapped as repository errors.
        throw TransientException.isTransient(e) ? new TransientException(e.getMessage(), e) : RepositoryException.wrap(e);
      } finally {
        if (closer != null) {
          closer.release();
        }
        if (fanOutEditor != null) {
          fanOutEditor.release();
        }
      }
      // Reached only when the loop ended through the entry limit; the checkout and final recording
      // below are skipped.
      return;
    }
    // Runs only for the first fetch into an empty remote whose branch binding was set up before
    // the replay.
    if (isEmpty && targetBranch != null && currentBranch != null) {
      if (!bridge.isBare()) {
        checkoutBranch(bridge, remoteName, toRevision, currentBranch, targetBranch, options.isCreateEmptyDirectories(), syncHandler);
      }
    }
    // Marks the whole range as done, even when the last batches held no layout changes.
    recordRevision(root, toRevision);
  }

  /**
   * Path-based mode records the revision as committed; otherwise it is recorded as fetched.
   */
  protected void recordRevision(SvnRemote root, long revision) {
    if (isPathBased()) {
      root.setRevisionCommitted(revision);
    } else {
      root.setRevisionFetched(revision);
    }
  }

  private boolean isPathBased() {
    // Path-based mode is on exactly when the bridge reports this remote as locked. That one check
    // decides the minimal revision, root-copy handling and which revision setter is used.
    return bridge.isLocked(remoteName);
  }

  private void commitIfNeeded(LogReplayer logReplayer) {
    if (settings.getOptions().isGlueFeature()) {
      // Only the LogReplayer collects commits to flush; in single-revision mode the argument is
      // null and is never touched.
      logReplayer.flushCommit();
    }
  }

  private void commitBatch(BatchResult batch,
                           SvnRemote root,
                           BranchLayout configInLayout,
                           EditCallbacks fanOut,
                           long fetchStart,
                           boolean createEverything,
                           String fetchPath,
                           ProgressMonitor monitor) throws RepositoryException, SVNException {
    try {
      // Glued copies are tried only on a first full creation with the replace flag, an earlier
      // stored revision above 1, and a layout with several patterns or a wildcard. If no branch
      // paths are found, applyGluedCopies returns false and the plain update runs instead.
      if (settings.getOptions().isIncludeReplaceFlag() && lastRevision > 1 && createEverything && !isPathBased() && needsPathBased(configInLayout)
          && applyGluedCopies(root, configInLayout, fanOut, batch.changed, batch.entries, batch.revision, fetchStart, createEverything, fetchPath,
                              monitor)) {
        //Done!
      } else {
        applyChange(root, configInLayout, fanOut, batch.changed, batch.entries, batch.revision, fetchStart, createEverything, fetchPath, monitor);
      }
    } catch (RepositoryException e) {
      // The batch is rolled back before the failure goes on, so a retry does not build on
      // half-applied state.
      batch.rollback();
      throw e;
    } catch (SVNException e) {
      batch.rollback();
      throw e;
    }
  }

  private BatchResult collectBatch(LogIterator i,
                                   LogReplayer replayer,
                                   BranchLayout config,
                                   boolean copyingRoot,
                                   RevisionRange pendingCopyRevisions,
                                   PathFilter skipFilter) {
    // globalChange stays true only while every accepted entry stays inside the layout; emptyState
    // records whether any entry touched the layout.
    boolean globalChange = true;
    boolean emptyState = true;
    PathEntryMap loggedEntries = new PathEntryMap();
    List entries = new ArrayList<>();
    while (i.hasNext()) {
      LogRevision e = (LogRevision)i.next();
      Preconditions.log().debug("Processing log entry for r" + e.getRevision());
      // Unresolved copy revisions are merged into one covering range. For example, pending
      // [100,100] and a new entry r105 give [100,105].
      if (e.hasUnresolvedCopy()) {
        Preconditions.log().debug("The log entry has unresolvable copy source");
        if (pendingCopyRevisions == null) {
          pendingCopyRevisions = new RevisionRange(e.getRevision(), RangeMode.INCLUDING, e.getRevision(), RangeMode.INCLUDING, Long.MAX_VALUE);
        } else if (!pendingCopyRevisions.contains(e.getRevision())) {
          pendingCopyRevisions = new RevisionRange(Math.min(pendingCopyRevisions.getStart(), e.getRevision()), RangeMode.INCLUDING,
                                      Math.max(pendingCopyRevisions.getEnd(), e.getRevision()), RangeMode.INCLUDING,
                                      Long.MAX_VALUE);
        }
      }
      // During a root copy every entry is considered, even one that changes nothing in the layout.
      if (RevisionSearch.isChangeInLayout(e, config) || copyingRoot) {
        Preconditions.log().debug("The log entry has changes within layout \"" + config + "\"");
        emptyState = false;
        boolean addToGluingSet;
        if (copyingRoot) {
          Preconditions.log().debug("\"First\" fetch");
          // During a root copy an entry can join only if the replayer has glued nothing yet, so a
          // root copy holds a single revision.
          addToGluingSet = replayer.getGluedRevisions().length == 0;
        } else {
          Preconditions.log().debug("\"Normal\" fetch");
          addToGluingSet = true;
        }
        if (addToGluingSet) {
          Preconditions.log().debug("Checking that the log entry doesn't change any branch");
          // An entry is rejected at the first failing check; the later checks run only while it is
          // still acceptable.
          addToGluingSet = changesNoBranch(loggedEntries, e, config);
        }
        if (addToGluingSet) {
          Preconditions.log().debug("Checking that the log entry is not copied from another glued revision");
          addToGluingSet = !isCopiedFromGlued(entries, e);
        }
        if (addToGluingSet) {
          Preconditions.log().debug("Checking that the log entry change is distinguishable");
          addToGluingSet = loggedEntries.add(e);
        }
        if (addToGluingSet) {
          Preconditions.log().debug("The log entry is good, take it");
          replayer.setRevision(e);
          entries.add(e);
          globalChange = globalChange && !leaksOutside(e, config, skipFilter);
        } else {
          Preconditions.log().debug("The log entry is not good, postpone it");
          // The rejected entry goes back to the iterator and becomes the first entry of the next
          // batch. It is not reported to the rename listener here, because that happens when it is
          // processed.
          i.putBack(e);
          break;
        }
        // Replayer settings are applied again after each accepted entry, so they follow the
        // current field values.
        replayer.setTracking(!copyingRoot);
        replayer.setBranchFilter(branchFilter);
        replayer.setRefNamer(refNamer);
        replayer.setPolicy(commitPolicy);
        replayer.setBranchCache(revisionResolver);
      } else {
        Preconditions.log().debug("The log entry doesn't have changes within layout \"" + config + "\"");
      }
      // Runs for every entry that is used, including ones outside the layout, which are used up
      // and not put back.
      RevisionSearch.reportChangedPaths(config, e, renameListener);
    }
    // A batch whose entries all lie outside the layout counts as the end of the log, and
    // fetchChunk stops replaying.
    if (emptyState) {
      return null;
    }
    long[] glued = replayer.getGluedRevisions();
    // Builds a trace line such as "Glued 3 revisions: 5, 6, 7" from the replayer's glued
    // revisions.
    StringBuilder b = new StringBuilder("Glued " + glued.length + " revisions: ");
    for (int j = 0; j < glued.length; j++) {
      b.append(glued[j]);
      if (j != glued.length - 1) {
        b.append(',').append(' ');
      }
    }
    Preconditions.log().trace(b.toString());
    replayer.setFetchListener(fetchListener);
    // The batch revision is the highest revision among the logged entries.
    return new BatchResult(
      this,
      globalChange,
      loggedEntries.getMaxRevision(),
      loggedEntries,
      entries,
      pendingCopyRevisions
    );
  }

  private boolean isCopiedFromGlued(List batch, LogRevision e) {
    if (batch.size() == 0) {
      return false;
    }
    // The first entry of the batch is taken as its starting revision. For example, a batch
    // starting at r200 rejects an entry copying from r205, since that source may itself be part of
    // this batch.
    long gluedRevision = ((LogRevision)batch.get(0)).getRevision();
    PathEntryMap entries = e.getChangedEntries();
    for (String path : entries.keys()) {
      PathEntry part = entries.get(path);
      // Only relevant entries with both a copy source and a set copy revision count.
      if (part.isRelevant() && part.getCopyFrom() != null && part.getCopyRevision() != -1 && part.getCopyRevision() >= gluedRevision) {
        return true;
      }
    }
    return false;
  }

  private BatchResult collectSingle(LogIterator i,
                                    RevisionEditor replayer,
                                    BranchLayout config,
                                    boolean copyingRoot,
                                    RevisionRange pendingCopyRevisions,
                                    PathFilter skipFilter) {
    if (i.hasNext()) {
      LogRevision e = (LogRevision)i.next();
      // Each single-revision batch configures the FetchEditor afresh with the current
      // collaborators, then reports paths to the rename listener.
      replayer.setRevision(e);
      replayer.setTracking(!copyingRoot);
      replayer.setRefNamer(refNamer);
      replayer.setPolicy(commitPolicy);
      replayer.setFetchListener(fetchListener);
      replayer.setBranchFilter(branchFilter);
      replayer.setBranchCache(revisionResolver);
      RevisionSearch.reportChangedPaths(config, e, renameListener);
      // copyingRoot affects only tracking here; the batch covers exactly one revision with that
      // revision's changed entries.
      return new BatchResult(
        this,
        !leaksOutside(e, config, skipFilter),
        e.getRevision(),
        e.getChangedEntries(),
        Collections.singletonList(e),
        pendingCopyRevisions
      );
    } else {
      return null;
    }
  }

  private boolean changesNoBranch(PathEntryMap paths, LogRevision e, BranchLayout configInLayout) {
    // The first entry of a batch always passes. A later entry fails as soon as any of its changed
    // paths matches a branch pattern exactly.
    if (paths.isEmpty()) {
      return true;
    }
    for (String p : e.getChangedEntries().keys()) {
      BranchPattern conf = configInLayout.findPatternForPath(p);
      if (conf != null) {
        return false;
      }
    }
    return true;
  }

  static void checkoutBranch(GitSvnBridge2 client, RemoteName remoteName, long revision,
                             RefName localRef, BranchPattern branch, boolean createEmptyDirectories, SyncHandler syncHandler)
    throws RepositoryException {
    Preconditions.log().info("Checking out " + branch.getRefName() + " as " + localRef + " to the working tree");
    // The local ref is moved to the remote branch's object, which must exist, before HEAD is
    // linked and tracking is set.
    RefUpdateOperation.updateRefTo(client, localRef, client.requireObject(branch.getRefName()), true);
    RefUpdateOperation.linkHeadTo(client, localRef);
    Preconditions.log().info("Setting " + localRef + " to track " + branch.getRefName());
    client.trackPattern(localRef, remoteName, branch);
    try {
      // Checks out the HEAD set above; an IOException from the handler is rethrown as a repository
      // error.
      syncHandler.checkOut(client, RevisionSpec.HEAD, true);
    } catch (IOException io) {
      throw RepositoryException.wrap(io);
    }
    // Empty Subversion directories are created only when asked for, at the same revision as the
    // checkout.
    if (createEmptyDirectories) {
      EmptyDirCreator creator = new EmptyDirCreator(client);
      creator.setBranch(branch);
      creator.setRevisionNumber(revision);
      creator.run(ProgressMonitor.DEFAULT);
    }
  }

  private void applyChange(SvnRemote root,
                           BranchLayout config,
                           EditCallbacks fanOutEditor,
                           boolean checkDescendants,
                           PathEntryMap pathToLog,
                           long fetchRevision,
                           long fetchStart,
                           boolean copyingRoot,
                           String fetchPath, ProgressMonitor monitor) throws SVNException, RepositoryException {
    UpdateReporter reporter = new UpdateReporter();
    // A root copy reports the whole tree at the fetched revision with the extra flag set, so the
    // server sends everything. Otherwise the root is reported at fetchStart and
    // collectReportedPaths adjusts single paths.
    reporter.setPath("", copyingRoot ? fetchRevision : fetchStart, copyingRoot, SVNDepth.INFINITY);
    Set pendingSwitches = new HashSet<>();
    Set pendingCopies = new HashSet<>();
    if (!copyingRoot) {
      reporter = collectReportedPaths(root, config, reporter, pendingSwitches, pendingCopies, fetchRevision, fetchStart, pathToLog);
    }
    // checkDescendants becomes the update's send-copyfrom-args argument. With an empty fetchPath
    // the fan-out gets paths unchanged; otherwise they are prefixed.
    updateEditor(root, fetchPath.length() == 0 ? fanOutEditor : new PrefixedEditor(fanOutEditor, fetchPath), checkDescendants, pendingCopies,
                 fetchRevision, reporter, monitor);
    // Added branch roots that were excluded from the update are filled in afterwards by switching
    // from their copy source.
    for (Iterator i = pendingSwitches.iterator(); i.hasNext(); ) {
      PathEntry e = (PathEntry)i.next();
      switchTo(root, fanOutEditor, reporter, fetchRevision, e.getPath(), e.getCopyFrom(), e.getCopyRevision(), monitor);
    }
  }

  private boolean applyGluedCopies(SvnRemote root,
                                   BranchLayout config,
                                   EditCallbacks fanOutEditor,
                                   boolean checkDescendants,
                                   PathEntryMap pathToLog,
                                   long fetchRevision,
                                   long fetchStart,
                                   boolean copyingRoot,
                                   String fetchPath,
                                   ProgressMonitor monitor) throws SVNException, RepositoryException {
    // The first listed path, in pattern order, serves as the trunk path and is replayed in full
    // before any switch.
    List branchPaths = listBranchPaths(root, config, fetchRevision);
    if (branchPaths == null || branchPaths.size() == 0) {
      return false;
    }
    String trunkPath = (String)branchPaths.get(0);
    applyBranchPath(root, fanOutEditor, checkDescendants, fetchRevision, monitor, trunkPath);
    Map copySources = new HashMap<>();
    Map copyRevisions = new HashMap<>();
    // Copy sources are collected after the trunk replay; paths that cannot be read are dropped
    // from branchPaths there, and the trunk path may be one of them.
    collectCopySources(root, branchPaths, fetchRevision, copySources, copyRevisions);
    Set processedPaths = new HashSet<>();
    processedPaths.add(trunkPath);
    UpdateReporter reporter = new UpdateReporter();
    // Starts at index 1 when the trunk path is still listed, since it is already processed. Each
    // round switches one more path from a processed source, so the loop makes at most one switch
    // per remaining path.
    for (int i = branchPaths.contains(trunkPath) ? 1 : 0; i < branchPaths.size(); i++) {
      StringPair current = pickNextPair(trunkPath, branchPaths, processedPaths, copySources, copyRevisions);
      if (current == null) {
        break;
      }
      // The switch uses fetchRevision as the copy revision, so the source is read at the same
      // revision as the target.
      switchTo(root, fanOutEditor, reporter, fetchRevision, current.getKey(), current.getValue(), fetchRevision, monitor);
      processedPaths.add(current.getKey());
    }
    // Every listed path must have been processed; when the trunk path was dropped it still counts
    // once, hence the extra one.
    Preconditions.checkEquals(processedPaths.size(), branchPaths.size() + (branchPaths.contains(trunkPath) ? 0 : 1));
    return true;
  }

  private StringPair pickPair(List branchPaths,
                                Set processedPaths,
                                Map copySources,
                                Map copyRevisions,
                                boolean favourSameBranch,
                                boolean favourSameRevision) {
    String bestTag = null;
    String bestSource = null;
    long bestDistance = Long.MAX_VALUE;
    // Only unprocessed paths with a known copy source and copy revision are candidates; processed
    // paths serve as switch sources.
    for (Iterator i = branchPaths.iterator(); i.hasNext(); ) {
      String tag = (String)i.next();
      if (processedPaths.contains(tag)) {
        continue;
      }
      String copySource = (String)copySources.get(tag);
      Long copyRevision = (Long)copyRevisions.get(tag);
      if (copySource == null || copyRevision == null) {
        continue;
      }
      for (Iterator j = copyRevisions.entrySet().iterator(); j.hasNext(); ) {
        Map.Entry entry = (Map.Entry)j.next();
        String path = (String)entry.getKey();
        Long revision = (Long)entry.getValue();
        // With favourSameBranch a source path qualifies only if it was copied from the same source
        // as the candidate.
        if (favourSameBranch) {
          String otherTag = (String)copySources.get(path);
          if (otherTag == null || !otherTag.equals(copySource)) {
            continue;
          }
        }
        if (!processedPaths.contains(path)) {
          continue;
        }
        // Distance between the two copy revisions, computed on int values. For example, copy
        // revisions 150 and 140 give 10.
        long distance = revision == null ? Long.MAX_VALUE : Math.abs(copyRevision.intValue() - revision.intValue());
        // With favourSameRevision only a strictly smaller distance replaces the best pair, so on a
        // tie the first one found is kept.
        if (favourSameRevision && distance >= bestDistance) {
          continue;
        }
        bestTag = tag;
        bestSource = path;
        bestDistance = distance;
      }
      // Without the distance preference, a candidate whose own copy source is already processed is
      // returned at once, paired with that source.
      if (!favourSameRevision && processedPaths.contains(copySource)) {
        return new StringPair(tag, copySource);
      }
    }
    // Otherwise the last qualifying pair kept during the scan is returned, or null when none
    // qualified.
    if (bestTag != null) {
      return new StringPair(bestTag, bestSource);
    }
    return null;
  }

  private StringPair pickNextPair(String trunkPath,
                                    List branchPaths,
                                    Set processedPaths,
                                    Map copySources,
                                    Map copyRevisions) {
    //First choice: same copy source, closest copy revision
    StringPair best1 = pickPair(branchPaths, processedPaths, copySources, copyRevisions, true, true);
    if (best1 != null) {
      return best1;
    }
    //Second choice: same copy source, copy source already processed
    StringPair best2 = pickPair(branchPaths, processedPaths, copySources, copyRevisions, true, false);
    if (best2 != null) {
      return best2;
    }
    //Third choice: any copy source, closest copy revision
    StringPair best3 = pickPair(branchPaths, processedPaths, copySources, copyRevisions, false, true);
    if (best3 != null) {
      return best3;
    }
    //Fourth choice: first unprocessed path, switched from the trunk path
    for (Iterator i = branchPaths.iterator(); i.hasNext(); ) {
      String candidate = (String)i.next();
      if (processedPaths.contains(candidate)) {
        continue;
      }
      return new StringPair(candidate, trunkPath);
    }
    return null;
  }

  private void collectCopySources(SvnRemote root, List branchPaths, long fetchRevision, Map copySources, Map copyRevisions)
    throws SVNException, RepositoryException {
    String path = root.getBasePath();
    Set bad = new HashSet();
    SVNRepository repository = root.getRepository();
    for (Iterator i = branchPaths.iterator(); i.hasNext(); ) {
      String branchPath = (String)i.next();
      List entries = new ArrayList();
      try {
        // Asks for one log entry from r1 to fetchRevision with changed paths and strict node
        // history, which yields the oldest entry in the branch's own history, where a copy would
        // be recorded.
        repository.log(new String[] {branchPath}, 1, fetchRevision, true, true, 1, new LogEntryCollector(this, entries));
      } catch (SVNAuthenticationException notFound) {
        Preconditions.log().info("Branch \"" + branchPath + "\" is not available, skip it");
        bad.add(branchPath);
      }
      if (entries.size() == 0) {
        continue;
      }
      SVNLogEntry prevLog = (SVNLogEntry)entries.get(0);
      // Changed-path keys are absolute, so the base path and branch path are joined under a
      // leading slash to find the branch's own entry.
      SVNLogEntryPath svnEntry = (SVNLogEntryPath)prevLog.getChangedPaths().get("/" + PathUtils.joinPath(path, branchPath));
      if (svnEntry == null) {
        continue;
      }
      String svnCopySource = svnEntry.getCopyPath();
      if (svnCopySource == null) {
        continue;
      }
      // The leading slash is stripped. Sources outside the base path are ignored; the rest are
      // stored relative to the base path along with their copy revision.
      svnCopySource = svnCopySource.substring("/".length());
      if (!PathUtils.isNested(svnCopySource, path, true)) {
        continue;
      }
      svnCopySource = PathUtils.relativize(path, svnCopySource);
      copyRevisions.put(branchPath, svnEntry.getCopyRevision());
      copySources.put(branchPath, svnCopySource);
    }
    if (bad.size() > 0) {
      for (Iterator i = bad.iterator(); i.hasNext(); ) {
        String skipPath = (String)i.next();
        branchPaths.remove(skipPath);
        copySources.remove(skipPath);
        copyRevisions.remove(skipPath);
      }
      // Sources that pointed at a dropped path are redirected. The target is the trunk path unless
      // trunk is absent or no longer among the branch paths; then the first remaining branch path
      // is used.
      BranchPattern trunk = root.getSvnRemoteConfig().getBranchConfig().getTrunk();
      String globalTarget = trunk == null ? null : trunk.getPath();
      if (globalTarget != null && !branchPaths.contains(globalTarget)) {
        globalTarget = null;
      }
      if (globalTarget == null) {
        globalTarget = (String)branchPaths.get(0);
      }
      for (Iterator i = copySources.entrySet().iterator(); i.hasNext(); ) {
        Map.Entry entry = (Map.Entry)i.next();
        if (bad.contains(entry.getValue())) {
          entry.setValue(globalTarget);
        }
      }
    }
  }

  private void applyBranchPath(SvnRemote root, EditCallbacks fanOutEditor, boolean checkDescendants, long fetchRevision, ProgressMonitor monitor,
                               String trunkPath) throws SVNException, RepositoryException {
    UpdateReporter reporter = new UpdateReporter();
    // Every ancestor of the trunk path is reported as present at the fetched revision, and the
    // trunk path itself as deleted. The update then sends the trunk path as a complete addition.
    Iterable ancestors = PathUtils.ancestorsOf(trunkPath, 0, false);
    for (Iterator i = ancestors.iterator(); i.hasNext(); ) {
      String ancestor = (String)i.next();
      reporter.setPath(ancestor, fetchRevision);
    }
    reporter.setDeletedPath(trunkPath);
    updateEditor(root, fanOutEditor, checkDescendants, Collections.EMPTY_SET, fetchRevision, reporter, monitor);
  }

  private void updateEditor(SvnRemote root,
                            EditCallbacks fanOutEditor,
                            boolean checkDescendants,
                            Set pendingCopies,
                            long fetchRevision,
                            UpdateReporter reporter,
                            ProgressMonitor monitor) throws SVNException, RepositoryException {
    // The report is finished before the editor chain is built, and the same reporter drives the
    // update below.
    reporter.finishReport(Preconditions.log());
    // Pending copies are registered with the deferred editor so they are handled there during the
    // update.
    DeferredDirEditor collector = new DeferredDirEditor(fanOutEditor);
    for (Iterator i = pendingCopies.iterator(); i.hasNext(); ) {
      collector.addPending((PathEntry)i.next());
    }
    // The chain wraps errors and lets the progress monitor cancel the update.
    ISVNEditor actual = SVNCancellableEditor.newInstance(new ErrorWrappingEditor(collector), new MonitorAdapter(monitor),
                                                         SVNDebugLog.getDefaultLog());
    root.getRepository().update(fetchRevision, null, SVNDepth.INFINITY, checkDescendants, reporter, actual);
  }

  private UpdateReporter collectReportedPaths(SvnRemote root,
                                              BranchLayout config,
                                              UpdateReporter reporter,
                                              Set pendingSwitches,
                                              Set pendingCopies,
                                              long fetchRevision,
                                              long fetchStart,
                                              PathEntryMap pathToLog) {
    for (String path : pathToLog.keys()) {
      // Paths under no branch pattern are handled only when some pattern's path is nested in them:
      // added or deleted ancestors are reported as deleted and modified ones at fetchStart.
      BranchPattern entry = config.findNearestPattern(path);
      if (entry == null) {
        for (Iterator i = config.getAllPatterns().iterator(); i.hasNext(); ) {
          BranchPattern conf = (BranchPattern)i.next();
          if (!PathUtils.isNested(conf.getPath(), path, true)) {
            continue;
          }
          // Skips paths whose added or deleted ancestor already covers them; this check also
          // reports the ancestors walked so far.
          if (isCoveredByParent(reporter, fetchRevision, pathToLog, path)) {
            continue;
          }
          PathEntry svnEntry = pathToLog.get(path);
          if (svnEntry.isRelevant()) {
            if (svnEntry.isAdded() || svnEntry.isDeleted()) {
              reporter.setDeletedPath(path);
            } else if (svnEntry.isModified()) {
              reporter.setPath(path, fetchStart);
            }
          }
        }
        continue;
      }
      String originPath = entry.getPath();
      // A change to a pattern at the repository root ends the scan, leaving the root reported at
      // fetchStart so the server sends the full difference.
      if (originPath.length() == 0) {
        // If root changed, then just do full update
        break;
      }
      PathEntry svnEntry = pathToLog.get(originPath);
      if (isCoveredByParent(reporter, fetchRevision, pathToLog, originPath)) {
        continue;
      }
      // Copies are handed to updateEditor as pending copies and are not reported here.
      if (svnEntry != null && svnEntry.isCopy()) {
        pendingCopies.add(svnEntry);
        continue;
      }
      if (svnEntry != null && svnEntry.isAdded()) {
        // An added branch root is reported as excluded and switched later only when it was copied
        // within the layout from a path that is itself a branch root. Otherwise it is reported as
        // deleted so the server sends it in full.
        boolean sameLayout = svnEntry.isCopyInLayout();
        if (sameLayout) {
          sameLayout = config.findPatternForPath(svnEntry.getCopyFrom()) != null;
        }
        if (!sameLayout) {
          reporter.setDeletedPath(originPath);
        } else {
          // Report the directory as excluded; it is switched to its copy source afterwards
          reporter.setPath(originPath, fetchRevision, false, SVNDepth.EXCLUDE);
          pendingSwitches.add(svnEntry);
        }
      } else {
        // Modified branch roots, or roots with no entry of their own, are diffed from the previous
        // batch.
        reporter.setPath(originPath, fetchStart);
      }
    }
    return reporter;
  }

  private boolean isCoveredByParent(UpdateReporter reporter, long fetchRevision, PathEntryMap pathToLog, String pathPrefix) {
    boolean covered = false;
    // Ancestors are walked in the order PathUtils gives them; each one before the first added or
    // deleted ancestor is reported at the fetched revision, even when the method returns true.
    for (String ancestor : PathUtils.ancestorsOf(pathPrefix, 0, false)) {
      PathEntry entry = pathToLog.get(ancestor);
      if (entry != null && entry.isRelevant() && (entry.isAdded() || entry.isDeleted())) {
        covered = true;
        break;
      } else {
        reporter.setPath(ancestor, fetchRevision);
      }
    }
    return covered;
  }

  private boolean isDirectory(SvnRemote root, String path, long revision) {
    // Any failure of the check counts as not a directory, after a warning is logged.
    try {
      SVNNodeKind result = root.getRepository().checkPath(path, revision);
      return result == SVNNodeKind.DIR;
    } catch (SVNException e) {
      Preconditions.log().warn("Unable to check whether " + path + " is a file or directory: " + e.getMessage(), e);
      return false;
    } catch (RepositoryException e) {
      Preconditions.log().warn("Unable to check whether " + path + " is a file or directory: " + e.getMessage(), e);
      return false;
    }
  }

  private void switchTo(SvnRemote root, EditCallbacks fanOutEditor, UpdateReporter reporter, long fetchRevision, String path,
                        String copySource, long copyRevision, ProgressMonitor monitor) throws SVNException, RepositoryException {
    Preconditions.checkNotNull(copySource);
    // The reporter is reset and describes the source as fully present at its copy revision, so the
    // switch sends only differences from that source.
    reporter.reset();
    reporter.setPath("", copyRevision, false, SVNDepth.INFINITY);
    DeferredDirEditor actualRoot = new DeferredDirEditor(fanOutEditor);
    PathEditor pathEditor = new PathEditor(actualRoot, path);
    ISVNEditor editor = SVNCancellableEditor.newInstance(new ErrorWrappingEditor(pathEditor), new MonitorAdapter(monitor),
                                                         SVNDebugLog.getDefaultLog());
    // The target path is scheduled as a directory copied from the source, so the switched content
    // arrives under that path in the fan-out.
    actualRoot.scheduleDir(path, false, true, copySource, copyRevision);
    SvnLocation targetUrl = root.getUrl().resolve(path, false);
    // The session opens at the copy source's URL and is switched to the target URL at the fetched
    // revision.
    SVNRepository sourceRepository = root.openRepository(root.getUrl().resolve(copySource, false), true);
    reporter.finishReport(Preconditions.log());
    Preconditions.log().trace("Switch from " + sourceRepository.getLocation() + " to " + targetUrl);
    try {
      sourceRepository.update(targetUrl.toSvnUrl(), fetchRevision, null, SVNDepth.INFINITY, reporter, editor);
    } catch (SVNException e) {
      // An FS_PATH_SYNTAX error is ignored when the copy source is not a directory at the copy
      // revision, including when that check itself fails. Any other error is rethrown.
      boolean isIssue2914 = e.getErrorMessage().getErrorCode() == SVNErrorCode.FS_PATH_SYNTAX;
      if (!isIssue2914 || isDirectory(root, copySource, copyRevision)) {
        throw e;
      }
    }
  }

  /**
   * A change leaks when it has an unresolved copy, or when a copy has a source or target outside
   * every pattern. It also leaks when the source is a branch root but the target is not, or when
   * the fan-out skip filter skips the copied path or one of its ancestors.
   */
  private boolean leaksOutside(LogRevision logRevision, BranchLayout config, PathFilter skipFilter) {
    if (logRevision.hasUnresolvedCopy()) {
      return true;
    }
    PathEntryMap paths = logRevision.getChangedEntries();
    for (String path : paths.keys()) {
      String copySource = paths.get(path).getCopyFrom();
      if (copySource == null) {
        continue;
      }
      BranchPattern branchPattern = config.findNearestPattern(copySource);
      if (branchPattern == null) {
        return true;
      }
      if (config.findPatternForPath(copySource) != null && config.findPatternForPath(path) == null) {
        return true;
      }
      if (config.findNearestPattern(path) == null) {
        return true;
      }
      // The copy source is made relative to its nearest pattern before the skip checks, so the
      // filters see the same paths as in the fan-out.
      String copyPath = branchPattern.getRelativePath(copySource);
      if (skipFilter.shouldSkip(branchPattern, copyPath, true)) {
        return true;
      }
      for (String ancestor : PathUtils.ancestorsOf(copyPath, 1, false)) {
        if (skipFilter.shouldSkip(branchPattern, ancestor, false)) {
          return true;
        }
      }
    }
    return false;
  }

  private List listBranchPaths(SvnRemote root, BranchLayout config, long fetchRevision) throws SVNException, RepositoryException {
    List entries = new ArrayList();
    for (Iterator i = config.getAllPatterns().iterator(); i.hasNext(); ) {
      BranchPattern bp = (BranchPattern)i.next();
      // A plain pattern is listed if it is a directory at the fetched revision; a wildcard lists
      // each child directory of its parent.
      if (!bp.isWildcard()) {
        String branchPath = bp.getPath();
        if (isDirectoryAt(root, branchPath, fetchRevision)) {
          entries.add(branchPath);
        }
      } else {
        String wildcard = bp.getPath();
        final String suffix = "/*";
        if (!wildcard.endsWith(suffix)) {
          return null;
        }
        wildcard = wildcard.substring(0, wildcard.length() - suffix.length());
        if (wildcard.contains("*")) {
          return null;
        }
        if (!isDirectoryAt(root, wildcard, fetchRevision)) {
          continue;
        }
        entries.addAll(listChildBranches(root, wildcard, fetchRevision));
      }
    }
    return entries;
  }

  private boolean isDirectoryAt(SvnRemote root, String path, long fetchRevision) throws SVNException, RepositoryException {
    SVNRepository repository = root.getRepository();
    SVNNodeKind kind = repository.checkPath(path, fetchRevision);
    return kind == SVNNodeKind.DIR;
  }

  private List listChildBranches(SvnRemote root, String parent, long fetchRevision) throws SVNException, RepositoryException {
    List children = new ArrayList();
    // The listing asks for no properties; only directory children are kept, joined to the parent
    // path.
    Collection dirEntries = root.getRepository().getDir(parent, fetchRevision, null, (Collection)null);
    if (dirEntries != null) {
      for (Iterator j = dirEntries.iterator(); j.hasNext(); ) {
        SVNDirEntry entry = (SVNDirEntry)j.next();
        if (entry.getKind() == SVNNodeKind.DIR) {
          children.add(PathUtils.joinPath(parent, entry.getRelativePath()));
        }
      }
    }
    return children;
  }

  private boolean needsPathBased(BranchLayout configInLayout) {
    Collection patterns = configInLayout.getAllPatterns();
    if (patterns.size() == 1 && !((BranchPattern)patterns.iterator().next()).isWildcard()) {
      return false;
    }
    return true;
  }
}
