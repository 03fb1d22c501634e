package app.backup.sync;

import java.io.File;
import java.util.List;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

import app.svn.branch.AdminFileLocator;
import app.svn.branch.SvnRemote;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.Preconditions;
import app.svn.branch.RemoteRegistry;
import app.svn.branch.MirrorLocation;
import app.svn.branch.RevisionMap;
import app.svn.branch.SubmoduleEntry;
import app.svn.branch.SubmoduleLocation;
import app.svn.branch.SvnRemoteConfig;
import app.process.errors.MetadataException;
import app.process.errors.RepositoryException;

/**
 * Performs update of submodules.
 */
public class SubmoduleUpdateOperation extends BaseOperation {

    /**
     * The listener.
     */
    private final SyncHandler listener;

    /**
     * The mapper.
     */
    private final LocationMapper mapper;

    /**
     * Whether nested submodules are updated too.
     */
    private boolean recursive;

    /**
     * The update target by submodule path.
     */
    private String targetSubmodulePath;

    /**
     * The update target by submodule name.
     */
    private String targetName;

    /**
     * The line-end setting of relocated submodules; null skips relocation.
     */
    private AutoCrlfSetting relocationAutoCrlf;

    /**
     * The update context.
     */
    private UpdatePolicy updateContext;

    /**
     * The initialize missing submodules.
     */
    private boolean initializeIfMissing;

    /**
     * The rebuild submodules.
     */
    private final boolean force;

    /**
     * The ignore status.
     */
    private final boolean ignoreStatus;

    /**
     * The submodules modified.
     */
    private boolean modified;

    /**
     * The nested.
     */
    private boolean nested;

    /**
     * The mirror location.
     */
    private MirrorLocation mirrorLocation;

    /**
     * Creates the operation instance.
     *
     * @param repoCtx
     *            the repository context.
     * @param listener
     *            the listener.
     * @param mapper
     *            the mapper.
     * @param rebuild
     *            the rebuild.
     * @param ignoreStatus
     *            the ignore status.
     */
    public SubmoduleUpdateOperation(final GitSvnBridge2 repoCtx,
                                    final SyncHandler listener,
                                    final LocationMapper mapper, final boolean rebuild,
                                    final boolean ignoreStatus) {
        super(repoCtx);
        this.listener = listener;
        this.mapper = mapper;
        this.force = rebuild;
        this.ignoreStatus = ignoreStatus;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void runTask(final ProgressMonitor monitor) {
        // Relocation runs before the update whenever a line-end setting for it is set. Passing null to
        // setRelocationAutoCrlf skips it.
        if (hasRelocationAutoCrlf()) {
            relocateSubmodule(monitor);
        }
        updateSubmodules(monitor);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validate() {
        Preconditions.checkNotNull(listener);
        // A name target and a path target are mutually exclusive. Each setter clears the other, so
        // only direct field writes could break this rule.
        Preconditions.checkArgument(targetName == null || targetSubmodulePath == null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
        setRelocationAutoCrlf(AutoCrlfSetting.DEFAULT);
        setRecursive(false);
        setTargetSubmodulePath(null);
        setInitializeIfMissing(false);
        updateContext = UpdatePolicy.defaults();
        setNested(true);
    }

    /**
     * @param nestedModules
     *            whether nested submodules are updated as well.
     */
    public void setRecursive(final boolean nestedModules) {
        this.recursive = nestedModules;
    }

    /**
     * @param name
     *            set the name of submodule to update.
     */
    public void setTargetName(final String name) {
        // Clearing the path keeps the single-target rule that validate checks.
        targetName = name;
        targetSubmodulePath = null;
    }

    /**
     * @param path
     *            sets the path of submodule to update.
     */
    public void setTargetSubmodulePath(final String path) {
        // Clearing the name keeps the single-target rule that validate checks.
        targetSubmodulePath = path;
        targetName = null;
    }

    /**
     * @param init
     *            sets to initialize missing submodules.
     */
    public void setInitializeIfMissing(final boolean init) {
        initializeIfMissing = init;
    }

    /**
     * @param autoCrlf
     *            the line-end setting of relocated submodules.
     */
    public void setRelocationAutoCrlf(final AutoCrlfSetting autoCrlf) {
        relocationAutoCrlf = autoCrlf;
    }

    /**
     * @return the update context.
     */
    public UpdatePolicy getUpdateContext() {
        return updateContext;
    }

    /**
     * @param context
     *            the update context.
     */
    public void setUpdateContext(final UpdatePolicy context) {
        updateContext = context;
    }

    /**
     * @return if working copy or one of the submodules modified after update.
     */
    public boolean isModified() {
        return modified;
    }

    /**
     * @param nested
     *            the nested to set
     */
    public void setNested(final boolean nested) {
        this.nested = nested;
    }

    /**
     * @return <code>true</code> if is nested is enabled.
     */
    private boolean isNested() {
        return nested;
    }

    /**
     * @param monitor
     *            the progress monitor.
     * @return the submodule walk.
     */
    private SubmoduleStatusChecker newSubmoduleWalk(final ProgressMonitor monitor) {
        final SubmoduleStatusChecker walk = new SubmoduleStatusChecker(bridge);
        // A full check is requested so that each entry carries a state for the switch in
        // updateSubmodule.
        walk.setFullCheck(true);
        walk.run(monitor);
        return walk;
    }

    /**
     * @param monitor
     *            the progress monitor.
     * @return the submodules.
     */
    private List getSubmodules(final ProgressMonitor monitor) {
        return newSubmoduleWalk(monitor).getSubmodules();
    }

    /**
     * Updates submodules.
     *
     * @param monitor
     *            progress monitor.
     */
    private void updateSubmodules(final ProgressMonitor monitor) {
        // getEntries returns a raw List. Each element is cast to CheckedSubmodule, and any other
        // element type fails with ClassCastException.
        for (CheckedSubmodule submodule : (List<CheckedSubmodule>)getSubmodules(monitor)) {
            if (matchesTarget(submodule)) {
                updateSubmodule(submodule, monitor);
            }
        }
    }

    /**
     * Updates submodule at location.
     *
     * @param submodule
     *            submodule with its status.
     * @param monitor
     *            progress monitor.
     */
    private void updateSubmodule(final CheckedSubmodule submodule,
                                 final ProgressMonitor monitor) {
        final SubmoduleEntry entry = submodule.getEntry();
        final String name = entry.getLabel();
        // Only OK, NO_HEAD and SWITCHED submodules are updated. Every other state logs a warning
        // and is skipped without stopping the remaining submodules.
        switch (submodule.getStatus()) {
            case NOT_INITIALIZED:
                Preconditions.log().warn("Cannot update uninitialized svn submodule "
                                + "\""
                                + entry.getLabel()
                                + "\"");
                break;
            case UNKNOWN:
                Preconditions.log().warn("Cannot update svn submodule "
                                + "\""
                                + entry.getLabel()
                                + "\": cannot determine its status");
                break;
            case URL_MISMATCH:
                Preconditions.log().warn("Cannot update svn submodule "
                                + "\""
                                + entry.getLabel()
                                + "\": it is initialized with wrong URL");
                break;
            case OK:
            case NO_HEAD:
            case SWITCHED:
                updateSubmoduleAt(submodule, entry, monitor);
                break;
            default:
                Preconditions.log().warn("Cannot update svn submodule "
                                + "\""
                                + name
                                + "\": unsupported status "
                                + submodule.getStatus());
        }
    }

    /**
     * @param submodule
     *            the submodule with its status.
     * @param entry
     *            the submodule entry.
     * @param monitor
     *            the progress monitor.
     */
    private void updateSubmoduleAt(final CheckedSubmodule submodule,
                                   final SubmoduleEntry entry,
                                   final ProgressMonitor monitor) {
        final GitSvnBridge2 submoduleRepo =
                openSubmoduleContext(entry);
        // The submodule context is closed even when the update throws.
        try {
            doUpdateSubmodule(submodule, entry, submoduleRepo, monitor);
        } finally {
            submoduleRepo.close();
        }
    }

    /**
     * Opens submodule context at location.
     *
     * @param entry
     *            the submodule entry.
     * @return the submodule repository context.
     * @throws RepositoryException
     *             if submodule path is incorrect.
     */
    @SneakyThrows
    private GitSvnBridge2 openSubmoduleContext(
            final SubmoduleEntry entry) {
        final AdminFileLocator locator = bridge.getLayout();
        final String submodulePath = entry.getPath();
        final File submoduleDir = locator.locate(
                bridge.getPathEncoding().mapPath(submodulePath));
        // A path that the layout cannot resolve stops the whole operation with
        // RepositoryException, not just this submodule.
        if (submoduleDir == null) {
            throw new RepositoryException("Attempting to access to "
                    + submodulePath + ", not updating such sumodule");
        }
        return bridge.withDirectory(submoduleDir);
    }

    /**
     * Do update submodule.
     *
     * @param submodule
     *            submodule with its state.
     * @param entry
     *            submodule entry.
     * @param submoduleRepo
     *            the submodule repository context.
     * @param monitor
     *            the progress monitor.
     */
    private void doUpdateSubmodule(final CheckedSubmodule submodule,
                                   final SubmoduleEntry entry,
                                   final GitSvnBridge2 submoduleRepo,
                                   final ProgressMonitor monitor) {
        // With nested disabled, switched submodules are left untouched.
        if (submodule.getStatus() == SubmoduleStatus.SWITCHED && !isNested()) {
            return;
        }
        final RemoteRegistry registry = submoduleRepo.getRemoteConfig();
        final RemoteName remoteName = entry.getRemoteName();
        final SvnRemoteConfig remote = registry.getRemote(remoteName);
        final BranchPattern localBranch =
                resolveBranch(entry, remote);
        // A null branch means the entry URL cannot be resolved, lies outside the remote root, or
        // matches no configured branch.
        if (localBranch == null) {
            Preconditions.log().warn("Cannot update svn submodule "
                    + "\""
                    + entry.getLabel()
                    + "\": it is initialized for another url (you should delete it and init/update svn submodule again)");
            return;
        }
        final SvnRemote svnRemote =
                submoduleRepo.newSvnRemote(remote);
        // A revision number of -1 means HEAD and is replaced by the remote's head revision.
        final long revision = getRevision(entry, svnRemote);
        updateWithStatus(submodule.getStatus(), entry, submoduleRepo, monitor,
                remoteName, localBranch, revision);
        // Checkout runs after the fetch so the revision map can contain the target commit.
        checkoutIfNeeded(submoduleRepo, svnRemote, entry, localBranch, revision);
        Preconditions.log().info("Successfully updated svn submodule "
                + "\""
                + entry.getLabel()
                + "\" to "
                + entry.getMainBranch()
                + (entry.getRevision() == -1 ? " HEAD"
                : " r" + entry.getRevision()));
        // Nested submodules are processed only after this submodule has been fetched and checked
        // out.
        if (recursive) {
            updateNestedSubmodules(submoduleRepo, monitor);
        }
    }

    /**
     * @param ctx
     *            the repository context.
     * @param monitor
     *            the progress monitor.
     */
    private void updateNestedSubmodules(final GitSvnBridge2 ctx,
                                        final ProgressMonitor monitor) {
        final SubmoduleUpdateOperation update =
                new SubmoduleUpdateOperation(ctx, this.listener,
                        this.mapper, this.force, this.ignoreStatus);
        // The nested operation reuses listener, mapper, force and ignoreStatus and is always
        // recursive. Target name and path are not passed on, so nested submodules are not filtered
        // by them.
        update.relocationAutoCrlf = this.relocationAutoCrlf;
        update.setRecursive(true);
        update.run(monitor);
        // The modified flags of all levels are OR-ed together.
        modified |= update.modified;
    }

    /**
     * @param entry
     *            the entry.
     * @param svnRemote
     *            the svn remote.
     * @return the revision.
     */
    private long getRevision(final SubmoduleEntry entry,
                             final SvnRemote svnRemote) {
        long revision = entry.getRevision();
        if (revision == -1) {
            revision = svnRemote.getHeadRevision();
        }
        return revision;
    }

    /**
     * @param ctx
     *            the context.
     * @param svnRemote
     *            the svn remote.
     * @param entry
     *            the entry.
     * @param localBranch
     *            the local branch.
     * @param revision
     *            the revision.
     */
    private void checkoutIfNeeded(final GitSvnBridge2 ctx,
                                  final SvnRemote svnRemote, final SubmoduleEntry entry,
                                  final BranchPattern localBranch, final long revision) {
        final RevisionMap map =
                svnRemote.getRevisionMap(localBranch.getRefName());
        final GitObjectId expectedHead =
                revision >= 0 ? map.getCommitAt(revision) : null;
        final GitObjectId head = ctx.findObject(RefName.HEAD_REF);
        boolean isHeadEqualToExpected =
                (head != null && head.equals(expectedHead));
        // Checkout happens only in rebuild mode and only when HEAD differs from the commit mapped
        // to the revision.
        if (force && !isHeadEqualToExpected) {
            checkoutRevision(ctx, entry, localBranch);
        }
    }

    /**
     * Checks out at revision.
     *
     * @param entry
     *            the entry.
     * @param localBranch
     *            the local branch.
     */
    private void checkoutRevision(final GitSvnBridge2 ctx,
                                  final SubmoduleEntry entry, final BranchPattern localBranch) {
        // This uses the entry's own revision number, which is -1 for HEAD, not the revision
        // resolved by getRevision.
        final CheckoutOperation checkout =
                new CheckoutOperation(ctx, entry.getRemoteName(), localBranch, entry.getRevision(), false, listener);
        checkout.setStrategy(updateContext);
        checkout.run(ProgressMonitor.DEFAULT);
        // This and the nested update are the only places that set modified.
        modified = true;
    }

    /**
     * @param state
     *            the submodule state.
     * @param entry
     *            the submodule entry.
     * @param ctx
     *            the submodule ctx.
     * @param monitor
     *            the progress monitor.
     * @param submoduleRemote
     *            the submodule remote.
     * @param submoduleBranch
     *            the submodule branch.
     * @param submoduleRev
     *            the submodule revision.
     */
    private void updateWithStatus(final SubmoduleStatus state,
                                  final SubmoduleEntry entry, final GitSvnBridge2 ctx,
                                  final ProgressMonitor monitor,
                                  final RemoteName submoduleRemote,
                                  final BranchPattern submoduleBranch, final long submoduleRev) {
        boolean forceUpdate = !ignoreStatus && state == SubmoduleStatus.OK;
        forceUpdate = forceUpdate || !ctx.hasSvnBase();
        if (forceUpdate) {
            final boolean isNewRepository = state == SubmoduleStatus.NO_HEAD;
            // Fetch-and-switch is used only for a NO_HEAD submodule when initializing is enabled
            // and the remote is unlocked. Otherwise a plain fetch runs.
            if (initializeIfMissing && isNewRepository
                    && !ctx.isLocked(submoduleRemote)) {
                updateAndSwitch(ctx, submoduleRemote, submoduleBranch, entry
                        .getRevision(), submoduleRev, monitor);
            } else {
                updateToRevision(ctx, submoduleRemote, submoduleRev, monitor);
            }
        }
    }

    /**
     * Updates and switches to expected url.
     *
     * @param ctx
     *            the ctx to update.
     * @param remoteName
     *            the name of the remote to apply.
     * @param branchName
     *            the branch name to apply.
     * @param targetRevision
     *            the target revision.
     * @param fetchRevision
     *            the fetch revision.
     * @param monitor
     *            the progress monitor.
     */
    private void updateAndSwitch(final GitSvnBridge2 ctx,
                                 final RemoteName remoteName, final BranchPattern branchName,
                                 final long targetRevision, final long fetchRevision,
                                 final ProgressMonitor monitor) {
        final DetachedFetchTask fetch = new DetachedFetchTask(ctx, remoteName,
                branchName, targetRevision, false, true, true, listener);
        fetch.setFetchPolicy(updateContext);
        // When status is ignored, the revision is set to -1 instead of the resolved one.
        updateContext.getOptions().setTargetRevision(
                ignoreStatus ? -1 : fetchRevision);
        fetch.run(monitor);
    }

    /**
     * @param ctx
     *            the ctx.
     * @param remoteName
     *            the name of the remote.
     * @param fetchRevision
     *            the revision to fetch.
     * @param monitor
     *            the monitor.
     */
    private void updateToRevision(final GitSvnBridge2 ctx,
                                  final RemoteName remoteName, final long fetchRevision,
                                  final ProgressMonitor monitor) {
        final GluedFetcher fetch =
                new GluedFetcher(ctx, remoteName, listener);
        fetch.setSettings(updateContext);
        // A locked remote fetches exactly one revision, the lowest equal to the highest. Otherwise the fetch
        // ends at fetchRevision, or at -1 (HEAD) when status is ignored.
        if (ctx.isLocked(remoteName)) {
            fetch.setTargetRevision(fetchRevision);
            fetch.setTargetMinimalRevision(fetchRevision);
        } else {
            fetch.setTargetRevision(ignoreStatus ? -1 : fetchRevision);
        }
        fetch.run(monitor);
    }

    /**
     * @param submodule
     *            the submodule with its state.
     * @return if target matched state.
     */
    private boolean matchesTarget(final CheckedSubmodule submodule) {
        final SubmoduleEntry entry = submodule.getEntry();
        // With no target set, every submodule matches.
        if (targetName == null && targetSubmodulePath == null) {
            return true;
        }
        if (targetName != null) {
            // The name target is compared with the submodule name and the path target with the
            // submodule path.
            return targetName.equals(entry.getLabel());
        } else if (targetSubmodulePath != null) {
            return targetSubmodulePath.equals(entry.getPath());
        }
        return false;
    }

    /**
     * @return <code>true</code> if the relocation line-end setting has been set.
     */
    private boolean hasRelocationAutoCrlf() {
        return relocationAutoCrlf != null;
    }

    /**
     * Relocates submodule location.
     *
     * @param monitor
     *            the monitor.
     */
    private void relocateSubmodule(final ProgressMonitor monitor) {
        final SubmoduleRelocator rel =
                new SubmoduleRelocator(bridge, relocationAutoCrlf, mapper);
        if (targetName != null) {
            rel.setTargetName(targetName);
        }
        if (targetSubmodulePath != null) {
            rel.setTargetSubmodulePath(targetSubmodulePath);
        }
        rel.run(monitor);
    }

    /**
     * @param entry
     *            the entry.
     * @param config
     *            the config.
     * @return the branch of the entry's location in the config's layout.
     */
    private BranchPattern resolveBranch(
            final SubmoduleEntry entry, final SvnRemoteConfig config) {
        final SubmoduleLocation location = entry.getSvnLocation();
        final SvnLocation root = config.getEffectiveRoot();
        SvnLocation url;
        try {
            url = location.resolveUrl(getMirrorLocation(),
                    entry.getOwnerUrl());
        } catch (Exception e) {
            // resolveUrl throws MetadataException without declaring it
            if (e instanceof MetadataException) {
                return null;
            }
            // This rethrow compiles because the try body declares no checked exception. Exceptions
            // other than MetadataException propagate unchanged.
            throw e;
        }
        // The entry's location path is appended to the resolved URL before the root check.
        url = url.resolve(entry.getMainBranch().getPath(), false);
        Preconditions.checkNotNull(root);
        Preconditions.checkNotNull(url);
        // A URL outside the remote's effective root has no branch, and the caller warns about it.
        if (!SVNPathUtil.isAncestor(root.getPath(), url.getPath())) {
            return null;
        }
        // For example, root /repo and URL /repo/branches/x give the relative path branches/x.
        final String relPath =
                SVNPathUtil.getRelativePath(root.getPath(), url.getPath());
        return config.getBranchConfig().findPatternForPath(relPath);
    }

    /**
     * @return the mirror location.
     */
    private MirrorLocation getMirrorLocation() {
        // Created lazily once per operation and reused for every submodule resolved by this
        // instance.
        if (mirrorLocation == null) {
            mirrorLocation = new MirrorLocation(bridge, true);
        }
        return mirrorLocation;
    }

}
