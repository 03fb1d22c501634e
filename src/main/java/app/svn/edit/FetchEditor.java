/*
 * Turns the editor callbacks of one SVN revision into Git commits, one per branch entry. Each
 * entry starts with addEntry or openEntry, which forward to the EditSession receiver and open the
 * optional branch filter; directory callbacks then reach that filter with branch-relative paths,
 * and finishRoot writes the context's tree, commits it and resets the context. setRevision must
 * come first, because logging, parent collection and commit metadata all read the revision. Every
 * ref change goes through writeRef and removeBranchRef, which hand off to a set RefWriter instead
 * of updating the repository.
 */
package app.svn.edit;

import app.backup.sync.BranchPattern;
import app.backup.sync.SvnLocation;
import app.backup.sync.FetchedCommitListener;
import app.backup.sync.GitObjectId;
import app.backup.sync.Counter;
import app.backup.sync.RefName;
import app.backup.sync.RefUpdateOperation;
import app.svn.branch.BranchInfo;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.RevisionRefNamer;
import app.svn.branch.SvnRemote;
import app.svn.branch.LogRevision;
import app.svn.branch.Preconditions;
import app.svn.branch.RevisionMap;
import app.svn.branch.SvnId;
import app.svn.branch.RevisionResolver;
import app.svn.branch.walk.EmptyTreeWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.TagBuilder;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;

public class FetchEditor extends EmptyEditor implements RefWriter, RevisionEditor {
    private final GitSvnBridge2 target;
    private final SvnRemote repo;
    private final EditContext context;
    private final EditSession receiver;
    private final boolean storeTags;
    private final Counter receivedFiles;

    private ParentResolver parentResolver;
    private LogRevision revision;
    /**
     * Result of the last finishRoot; cleared when an entry starts, so getCommit returns null until
     * that entry is committed.
     */
    private GitObjectId lastCommit;
    private RefWriter refWriter;
    private RevisionRefNamer refNamer;

    private CommitPolicy policy;
    /**
     * Used in place of the receiver's merge candidates only when cachedRevision equals the
     * revision being committed.
     */
    private Collection cachedList;
    private long cachedRevision;

    private BranchPattern currentEntry;
    private FetchedCommitListener fetchListener;

    private RevisionResolver branchCache;

    private EmptyEditor branchFilter;

    /**
     * True while the current entry's directory callbacks go to branchFilter; recomputed at each
     * entry start.
     */
    private boolean filtering;

    public FetchEditor(EditContext context, GitSvnBridge2 target, SvnRemote repo, ParentResolver parentResolver, EditSession receiver, boolean storeTags, Counter receivedFiles) {
        this.target = target;
        this.repo = repo;
        this.context = context;
        this.parentResolver = parentResolver;
        this.receiver = receiver;
        this.storeTags = storeTags;
        this.receivedFiles = receivedFiles;
        this.fetchListener = FetchedCommitListener.DEFAULT;
        this.cachedRevision = -1L;
        this.refNamer = RevisionRefNamer.DEFAULT;
        // Defaults: KEEP_ALL policy, default listener, namer and branch cache, and no ref writer,
        // so refs are updated directly.
        this.policy = CommitPolicy.KEEP_ALL;
        this.branchCache = RevisionResolver.DEFAULT;
    }

    /**
     * The boolean picks the parent resolver and the matching tracking editor together, so the two
     * always come as a pair.
     */
    public FetchEditor(EditContext context, GitSvnBridge2 target, SvnRemote repo, boolean gitSvnParentSearching, String pathPrefix, boolean storeTags, Counter receivedFiles) {
        this(context, target, repo, gitSvnParentSearching ? ParentResolver.SECONDARY_RESOLVER : ParentResolver.DEFAULT_RESOLVER, gitSvnParentSearching ? new SecondaryTrackingEditor(context, target, repo, pathPrefix) : new DefaultTrackingEditor(context, target, repo, pathPrefix), storeTags, receivedFiles);
    }

    public GitObjectId getCommit() {
        return lastCommit;
    }

    public void setParentResolver(ParentResolver parentResolver) {
        this.parentResolver = parentResolver;
    }

    public ParentResolver getParentResolver() {
        return this.parentResolver;
    }

    public void setTracking(boolean on) {
        context.setActive(on);
    }

    public void setCachedList(Collection cachedList) {
        this.cachedList = cachedList;
    }

    public void setCachedRevision(long cachedRevision) {
        this.cachedRevision = cachedRevision;
    }

    public void setRevision(LogRevision revision) {
        // The receiver gets the same revision; both must be set before that revision's entry
        // callbacks.
        this.receiver.setRevision(revision);
        this.revision = revision;
    }

    public void setRefNamer(RevisionRefNamer refNamer) {
        this.refNamer = refNamer;
    }

    public void setPolicy(CommitPolicy policy) {
        this.policy = policy;
    }

    public void setBranchCache(RevisionResolver branchCache) {
        this.branchCache = branchCache;
    }

    @Override
    public void targetRevision(long targetRevision) {
    }

    @Override
    public void removeBranchRef(GitSvnBridge2 target, RefName refName) {
        // A set ref writer takes over every ref update of this editor.
        if (refWriter != null) {
            refWriter.removeBranchRef(target, refName);
            return;
        }

        // The ref is deleted without detaching HEAD, then the target drops its record of the
        // branch.
        RefUpdateOperation.deleteRefKeepingHead(target, refName);

        target.forgetBranch(refName);
    }

    @Override
    public void writeRef(GitSvnBridge2 target, RefName refName, GitObjectId commit, boolean hold) {
        if (refWriter != null) {
            refWriter.writeRef(target, refName, commit, hold);
            return;
        }

        RefUpdateOperation.updateRefTo(target, refName, commit, hold);

        // The target is reopened after each direct ref update.
        target.reopen();
    }

    @Override
    public void addEntry(BranchPattern entry, String relpath, long from) throws IOException {
        // The receiver is told first, then the filter is entered, and only then is currentEntry
        // set, which logFetching reads.
        receiver.addEntry(entry, relpath, from);
        enterBranchFilter(entry, from);

        currentEntry = entry;
        logFetching();

        lastCommit = null;
    }

    @Override
    public void finishEntry(BranchPattern entry) {
        if (!target.isCompatibilityMode()) {
            // Example: finishing an entry at revision 120 looks up the commit the revision map
            // holds for 119 and, if there is one, writes it with hold true under the ref the namer
            // builds for 119, before the branch ref itself is removed.
            long currentRevision = revision.getRevision();
            RevisionMap revisionMap = repo.getRevisionMap(entry.getRefName());

            GitObjectId commit = revisionMap.getCommitAt(currentRevision - 1);

            if (commit != null) {
                // keep the commit of the previous revision reachable under its own ref
                long previousRevision = currentRevision - 1;

                RefName refName = refNamer.buildRefName(repo.getSvnRemoteConfig().getBranchConfig(), entry, previousRevision);
                writeRef(target, refName, commit, true);
            }
        }
        removeBranchRef(target, entry.getRefName());
    }

    @Override
    public SVNCommitInfo closeEdit() {
        return null;
    }

    @Override
    public void changeDirProperty(String name, SVNPropertyValue value) throws IOException {
        receiver.changeDirProperty(name, value);
        // The receiver sees every directory property change; the filter only those of the branch
        // it follows.
        if (filtering) {
            branchFilter.changeDirProperty(name, value);
        }
    }

    @Override
    public void openEntry(BranchPattern entry, long from) throws IOException {
        receiver.openEntry(entry, from);
        enterBranchFilter(entry, from);

        currentEntry = entry;
        logFetching();

        lastCommit = null;

    }

    @Override
    public void finishRoot() throws IOException {
        receiver.finishRoot();
        // A null tree from writeTree is replaced by the empty tree inside commitFetched.
        commitFetched(context.writeTree());
        // The context is reset before its parent resolver is read, and that resolver is used for
        // the next revision.
        context.reset();

        setParentResolver(context.getParentResolver());
    }

    /**
     * Hands the directory callbacks of the branch the work tree holds (every branch until HEAD's
     * branch tracks one), with paths relative to the branch, to the filter, such as the writer of
     * .gitignore files from svn:ignore.
     */
    public void setBranchFilter(EmptyEditor branchFilter) {
        this.branchFilter = branchFilter;
    }

    private void enterBranchFilter(BranchPattern entry, long revision) throws IOException {
        // HEAD's full branch name is mapped to the ref it tracks; with no filter set the
        // repository is not consulted.
        RefName tracked = branchFilter == null ? null : target.getTrackedRef(RefName.of(target.getRepository().getFullBranch()));
        filtering = branchFilter != null && (tracked == null || tracked.equals(entry.getRefName()));
        if (filtering) {
            // The filter sees the branch root as the directory "" opened at the entry's start
            // revision.
            branchFilter.openDir("", revision);
        }
    }

    @Override
    public void addDir(String path, String copyFromPath, long copyFromRevision) throws IOException {
        if (filtering) {
            // Paths are made relative to the current entry before the filter sees them.
            branchFilter.addDir(currentEntry.getRelativePath(path), copyFromPath, copyFromRevision);
        }
    }

    @Override
    public void openDir(String path, long revision) throws IOException {
        if (filtering) {
            branchFilter.openDir(currentEntry.getRelativePath(path), revision);
        }
    }

    @Override
    public void closeDir() throws IOException {
        if (filtering) {
            branchFilter.closeDir();
        }
    }

    public void setRefWriter(RefWriter refWriter) {
        this.refWriter = refWriter;
    }

    public void setFetchListener(FetchedCommitListener fetchListener) {
        this.fetchListener = fetchListener;
    }

    private void commitFetched(GitObjectId wdTree) {
        if (wdTree == null) {
            wdTree = new EmptyTreeWriter().emptyTreeFor(target);
        }

        // parents are not collected when autocrlf is enabled
        List parents = target.isAutocrlf(repo.getAutocrlf()) ? Collections.emptyList() : collectParents(revision.getRevision());

        boolean tag = isTag(repo, currentEntry);
        boolean unchanged = isUnchanged(currentEntry, revision, parents, wdTree);
        // Any changed tree commits; an unchanged one needs the policy's consent, so under
        // KEEP_NONE it writes nothing. writeCommit can only be false when unchanged is true, and
        // isUnchanged demands exactly one parent, so the else branch's parents.get(0) always
        // exists.
        boolean writeCommit = !unchanged || policy.shouldCommit(target, repo, currentEntry, revision, parents, tag);

        // A commit the cache already knows for this branch and revision wins over both choices;
        // only its SVN metadata is stored again.
        GitObjectId cachedCommit = branchCache == null ? null : branchCache.resolveRevision(currentEntry, revision.getRevision());
        if (cachedCommit != null) {
            // reuse the commit already known to the branch cache
            this.lastCommit = cachedCommit;
            String path = currentEntry.getPath();
            SvnLocation location = revision.getChangedEntries().lookup(path, false);
            SvnId svnId = new SvnId(location, revision.getRevision(), revision.getUuid());
            target.getMetadataStore().storeMetadata(lastCommit, svnId);

        } else if (writeCommit) {
            CommitBuilder cb = new CommitBuilder();
            cb.setTreeId(GitObjectId.toObjectId(wdTree));
            cb.setAuthor(revision.getAuthor());
            cb.setCommitter(revision.getAuthor());

            // Parents keep the resolver's order, so its first entry stays the first parent.
            ObjectId[] ids = new ObjectId[parents.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = ((GitObjectId) parents.get(i)).getObjectId();
            }
            cb.setParentIds(ids);

            String path = currentEntry.getPath();
            SvnLocation location = revision.getChangedEntries().lookup(path, false);
            SvnId svnId = new SvnId(location, revision.getRevision(), revision.getUuid());
            lastCommit = target.getMetadataStore().createCommit(cb, revision.getMessage(), svnId);

        } else {
            // the tree is unchanged, so the single parent stays the commit
            lastCommit = (GitObjectId) parents.get(0);
        }

        Preconditions.log().info("fetched: hash = " + lastCommit + ", branch = " + currentEntry.getRefName() + ", revision = " + revision.getRevision());

        RevisionMap revisionMap = repo.getRevisionMap(currentEntry.getRefName());

        // Runs before writeRef moves the branch ref, so a displaced commit gets its own ref first.
        keepDisplacedCommit(currentEntry, revisionMap, revision.getRevision(), parents);

        writeRef(target, currentEntry.getRefName(), lastCommit, true);

        if (storeTags && tag) {
            // An annotated tag named after the entry's ref, pointing at the commit chooseCommit
            // picks.
            GitObjectId tagTarget = tagCommit(lastCommit, unchanged, writeCommit, parents);
            RefName tagRefName = resolveTagRef(repo, currentEntry);

            writeRef(target, tagRefName, tagTarget, true);
        }
        fetchListener.onFetched(lastCommit, currentEntry, revision.getRevision());

        if (target.isAutocrlf(repo.getAutocrlf())) {
            // Under autocrlf the map is reloaded after the branch ref was written.
            revisionMap.refresh();
        }

        // Records revision to commit for this branch under the remote's effective UUID.
        target.getMetadataStore().addMapping(repo.getEffectiveUuid(), currentEntry.getRefName().getName(), revision.getRevision(), lastCommit);

        if (branchCache != null && cachedCommit != null) {
            branchCache.storeRevision(cachedCommit, currentEntry, revision.getRevision());
        }

        // Cleared so each commit needs a new addEntry or openEntry.
        this.currentEntry = null;
    }


    private GitObjectId tagCommit(GitObjectId commit, boolean unchanged, boolean writeCommit, List parents) {
        GitObjectId chosen = chooseCommit(commit, unchanged, writeCommit, parents);
        TagBuilder tb = new TagBuilder();
        tb.setMessage(revision.getMessage());
        tb.setObjectId(chosen.getObjectId(), Constants.OBJ_COMMIT);
        tb.setTagger(revision.getAuthor());
        tb.setTag(currentEntry.getRefName().getName());
        return target.writeTag(tb);
    }

    /**
     * Only a written commit over an unchanged tree makes the tag point at something other than
     * commit; the index check then guards the first parent.
     */
    private GitObjectId chooseCommit(GitObjectId commit, boolean unchanged, boolean writeCommit, List parents) {
        if (!writeCommit) {
            // no ghost commit, just return it
            return commit;
        }
        if (!unchanged) {
            // commit but not unchanged, return it
            return commit;
        }
        // tag the parent instead of the ghost commit
        Preconditions.checkElementIndex(0, parents.size());
        return (GitObjectId) parents.get(0);
    }

    private boolean isUnchanged(BranchPattern entry, LogRevision revision, List parents, GitObjectId wdTree) {
        BranchInfo info = revision.getChangedEntries().findBranch(entry.getPath());
        // Only a complete branch or tag entry can count as unchanged; a missing entry or any other
        // kind counts as changed.
        if (info == null || !info.isComplete() || !(info.isBranch() || info.isTag())) {
            return false;
        }
        if (parents.size() != 1) {
            return false;
        }
        // unchanged only if the working tree equals the tree of the single parent
        GitObjectId parent = (GitObjectId) parents.get(0);
        GitObjectId parentTree = target.commitTreeOf(parent);
        boolean sameTree = wdTree.equals(parentTree);
        if (!sameTree) {
            return false;
        }
        return true;
    }

    private void keepDisplacedCommit(BranchPattern entry, RevisionMap revisionMap, long currentRevision, List parents) {
        // A result of -1, or no commit recorded at the returned revision, ends the check without
        // writing a ref.
        long nextRevision = revisionMap.nextRevision(currentRevision - 1, 0);
        if (nextRevision == -1) {
            return;
        }
        GitObjectId nextCommit = revisionMap.getCommitAt(nextRevision);
        if (nextCommit == null) {
            return;
        }

        boolean found = false;
        // The loop does not stop at a match; found only records whether any parent equals the
        // commit.
        for (GitObjectId parent : (List<GitObjectId>) parents) {
            if (parent.equals(nextCommit)) {
                found = true;
            }
        }
        if (found) {
            return;
        }
        // the commit is no parent of the new one, so keep it reachable under its own ref
        RefName refName = refNamer.buildRefName(repo.getSvnRemoteConfig().getBranchConfig(), entry, nextRevision);
        // Written with hold false, unlike the branch ref and the ref written in finishEntry.
        writeRef(target, refName, nextCommit, false);
    }

    /**
     * Uses the cached list only when it was set for exactly this revision, and otherwise the
     * receiver's merge candidates. The parent resolver then adds the base and current commits.
     */
    private List collectParents(long from) {
        GitObjectId baseCommit = receiver.getBaseCommit();
        GitObjectId currentCommit = receiver.getCurrentCommit();

        List commits;
        // the cached list only applies to the revision it was set for
        if (cachedList != null && cachedRevision == from) {
            // Copied into a new list, so cachedList itself is not the list handed to the resolver.
            commits = new ArrayList();
            commits.addAll(cachedList);
        } else {
            commits = receiver.getMergeCandidates();
        }

        return parentResolver.resolveParents(baseCommit, currentCommit, commits);
    }

    private void logFetching() {
        Preconditions.log().debug("fetching: " + "branch = " + currentEntry.getRefName() + ", revision = " + revision.getRevision() + ", receivedFileCount=" + receivedFiles.snapshot());

    }

    /**
     * A tag is any entry whose path the tags pattern matches; with no tags pattern nothing is a
     * tag.
     */
    private static boolean isTag(SvnRemote repo, BranchPattern entry) {
        BranchPattern tagEntry = repo.getSvnRemoteConfig().getBranchConfig().getTags();
        return tagEntry != null && tagEntry.matchPath(entry.getPath()) != null;
    }

    private static RefName resolveTagRef(SvnRemote repo, BranchPattern entry) {
        // Fails through checkNotNull when there is no tags pattern or it resolves no ref name for
        // the path.
        return RefName.of(Preconditions.checkNotNull(Preconditions.checkNotNull(repo.getSvnRemoteConfig().getBranchConfig().getTags()).resolvePath(entry.getPath())));
    }
}
