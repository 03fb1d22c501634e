package app.svn.branch.editor;

import app.backup.sync.BranchPattern;
import app.backup.sync.ConflictMode;
import app.backup.sync.Counter;
import app.backup.sync.FilePath;
import app.svn.branch.DeltaFactory;
import app.svn.branch.DirCacheState;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.MappingEntry;
import app.svn.branch.RevisionResolver;
import app.svn.branch.common.io.CloseGuard;
import app.svn.branch.filter.RevisionFilter;
import app.svn.edit.CommitPolicy;
import app.svn.edit.EditContext;
import app.svn.edit.FetchEditor;
import app.svn.edit.ForwardingEditor;
import app.svn.edit.IgnoreProperty;
import app.svn.edit.RangeResolver;
import app.svn.edit.RevisionEditor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jgit.lib.FileMode;

/**
 * Replays several consecutive revisions ("glued") in one update drive and writes one commit per
 * branch for them, recorded at the last glued revision. It is both the context of the drive and
 * its final sink.
 */
public class LogReplayer extends ForwardingEditor implements RevisionEditor, EditContext {
    private final DirectReplayEditor context;
    private final FetchEditor sink;
    private final List<MappingEntry> glued = new ArrayList<>();

    public LogReplayer(GitSvnBridge2 bridge, DirCacheState root, boolean replayOptions, boolean ignoreHistory, boolean keepMerges,
                       boolean keepRenames, boolean includeReplace, boolean detectCopies, CloseGuard closer, String fetchPath, Counter counter) {
        this(new DirectReplayEditor(bridge, root, ignoreHistory, keepMerges, keepRenames, includeReplace, closer), bridge, root, replayOptions,
             fetchPath, detectCopies, counter);
    }

    private LogReplayer(DirectReplayEditor context, GitSvnBridge2 bridge, DirCacheState root, boolean replayOptions, String fetchPath,
                        boolean detectCopies, Counter counter) {
        this(context, new FetchEditor(context, bridge, root, replayOptions, fetchPath, detectCopies, counter));
    }

    private LogReplayer(DirectReplayEditor context, FetchEditor sink) {
        super(sink);
        this.context = context;
        this.sink = sink;
    }

    /** The revisions glued into the current batch, oldest first. */
    public long[] getGluedRevisions() {
        long[] revisions = new long[glued.size()];
        for (int i = 0; i < revisions.length; i++) {
            revisions[i] = glued.get(i).getRevision();
        }
        return revisions;
    }

    /** Ends the batch once its commits are written. */
    public void flushCommit() {
        glued.clear();
    }

    /** Glues the revision to the batch; the commits carry the last glued revision. */
    @Override
    public void setRevision(MappingEntry revision) {
        glued.add(revision);
        sink.setRevision(revision);
    }

    @Override
    public void setCachedRevision(long cachedRevision) {
        sink.setCachedRevision(cachedRevision);
    }

    @Override
    public void setCachedList(Collection cachedList) {
        sink.setCachedList(cachedList);
    }

    @Override
    public void setTracking(boolean on) {
        sink.setTracking(on);
    }

    @Override
    public void setDeltaFactory(DeltaFactory deltaFactory) {
        sink.setDeltaFactory(deltaFactory);
    }

    @Override
    public void setPolicy(CommitPolicy policy) {
        sink.setPolicy(policy);
        context.setPolicy(policy);
    }

    @Override
    public void setFetchKind(ConflictMode fetchKind) {
        sink.setFetchKind(fetchKind);
    }

    @Override
    public void setBranchFilter(IgnoreProperty branchFilter) {
        sink.setBranchFilter(branchFilter);
    }

    @Override
    public void setBranchCache(RevisionResolver branchCache) {
        sink.setBranchCache(branchCache);
    }

    @Override
    public void setActive(boolean active) {
        context.setActive(active);
    }

    @Override
    public boolean isEnabled() {
        return context.isEnabled();
    }

    @Override
    public void reset() {
        context.reset();
    }

    @Override
    public RangeResolver getMode() {
        return context.getMode();
    }

    @Override
    public void setRevisionFilter(RevisionFilter revisionFilter) {
        context.setRevisionFilter(revisionFilter);
    }

    @Override
    public void setRevision(long revision) {
        context.setRevision(revision);
    }

    @Override
    public void recordProperty(boolean isFile, String path, String name, String value) {
        context.recordProperty(isFile, path, name, value);
    }

    @Override
    public void startEntry(BranchPattern entry, FilePath baseTree) {
        context.startEntry(entry, baseTree);
    }

    @Override
    public BranchPattern getEntry() {
        return context.getEntry();
    }

    @Override
    public void putTree(String path, FilePath tree) {
        context.putTree(path, tree);
    }

    @Override
    public void putFile(String path, FileMode mode, FilePath blob) {
        context.putFile(path, mode, blob);
    }

    @Override
    public FilePath getFile(String path) {
        return context.getFile(path);
    }

    @Override
    public FileMode getFileMode(String path) {
        return context.getFileMode(path);
    }

    @Override
    public void addDir(String path) {
        context.addDir(path);
    }

    @Override
    public void delete(String path) {
        context.delete(path);
    }

    @Override
    public FilePath writeTree() {
        return context.writeTree();
    }
}
