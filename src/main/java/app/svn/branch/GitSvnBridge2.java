/*
 * Connects a JGit repository with the svn metadata stored beside it. The static factories find a
 * normal or bare admin layout, open a FileRepository for it and build the bridge, and the
 * constructor loads the git config, path encoding, fetch state and remote registry. ensureLoaded
 * rebuilds that state lazily after unloadState has cleared it, which is why reopen, flush and
 * close all start with unloadState. Callers resolve refs, read and write blobs, commits and tags,
 * and pass branch tracking to a TrackingStore that is created on first use. initialize writes the
 * core and svn settings and registers a new svn remote, and URL providers are read and saved
 * through an ordered list of formats.
 */
package app.svn.branch;

import app.backup.sync.AutoCrlfSetting;
import app.backup.sync.BranchPattern;
import app.backup.sync.SvnLocation;
import app.backup.sync.CredentialProvider;
import app.backup.sync.GitObjectId;
import app.backup.sync.MetadataStore;
import app.backup.sync.OptionsSource;
import app.backup.sync.RefEntry;
import app.backup.sync.RefName;
import app.backup.sync.RemoteName;
import app.process.errors.RepositoryException;
import app.svn.branch.eol.CharsetPathEncoding;
import app.svn.branch.eol.PathEncoding;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import lombok.SneakyThrows;

import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.lib.TagBuilder;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.util.FS;
import org.eclipse.jgit.util.StringUtils;
import org.tmatesoft.svn.core.ISVNCanceller;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

public class GitSvnBridge2 {
    /**
     * Set once in the static block from sun.jnu.encoding, the JVM's encoding for file names, or
     * from file.encoding when that is absent. initialize uses it as the svn path encoding when no
     * name is given and options.useUtf8() is false.
     */
    public static final String nativeEncoding;
    public static final ISVNCanceller canceller = new SvnCanceller();
    /**
     * Computed once from os.name. It decides the default symlink flag, the line separator,
     * core.eol and whether autocrlf can be on.
     */
    private static final boolean isWindows;
    /**
     * Shared by every bridge in the JVM. initialize copies the value into the fetch state before
     * the remote registry is saved.
     */
    public static String placeholder = "?";
    public static void setPlaceholder(String newPlaceholder) {
        placeholder = newPlaceholder;
    }public static int logLevel = 0;
    public static int traceLevel = 0;
    /**
     * Not final, because initialize replaces it with the bare layout when it creates a new bare
     * repository.
     */
    private AdminFileLocator layout;
    private final OptionsSource options;
    private final boolean allowSymlinks;
    private final SvnSessionCache cache;
    private final CredentialProvider provider;
    private RemoteRegistry remoteConfig;
    /**
     * Set to null by close, after which getRepository and every method that reads the repository
     * can no longer run.
     */
    private Repository repository;
    /**
     * True while this bridge holds a use of the repository that unloadState must close. reopen and
     * flush set it again after taking a new use.
     */
    private boolean isOpen;
    private boolean fileModeEnabled;
    /**
     * This field, svnState and pathEncoding are built together by ensureLoaded. If any one of them
     * is null, all of them are rebuilt, and remoteConfig with them.
     */
    private ConfigReader gitConfig;
    private FetchState svnState;
    private PathEncoding pathEncoding;
    private MetadataStore metadataStore;
    private TextPreparer textPreparer;
    private TrackingStore trackingStore;
    /**
     * Tried in list order by findUrlProvider and findFormatFor, so an earlier format takes
     * precedence over one added later.
     */
    private final List formats = new ArrayList(2);

    static {
        String encoding = System.getProperty("sun.jnu.encoding");
        if (encoding == null) {
            encoding = System.getProperty("file.encoding");
        }
        nativeEncoding = encoding;
        String osName = System.getProperty("os.name");
        // A missing os.name counts as non-Windows. Any name that contains "windows" in any case
        // counts as Windows.
        isWindows = osName != null && StringUtils.toLowerCase(osName).indexOf("windows") != -1;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }
    public static void setTraceLevel(int level) {
        traceLevel = level;
    }

    public static GitSvnBridge2 openRepository(File location, CredentialProvider provider, OptionsSource options) {
        // Symlinks are allowed by default only on systems other than Windows.
        return openRepositoryWithMode(location, provider, options, !isWindows);
    }
    @SneakyThrows
    public static GitSvnBridge2 openRepositoryWithMode(File location, CredentialProvider provider, OptionsSource options, boolean allowSymlinks
    ) {
        // The non-bare layout is tried first. The bare layout replaces it only if that one exists,
        // so when neither exists the non-bare layout is kept and initialize can create the
        // repository later.
        AdminFileLocator layout = AdminFileLocator.locate(location);
        boolean isBare = false;
        if (!layout.exists()) {
            AdminFileLocator bareLayout = AdminFileLocator.locateBare(location);
            isBare = bareLayout.exists();
            if (isBare) {
                layout = bareLayout;
            }
        }
        FileRepository localRepo;
        try {
            localRepo = createFileRepository(layout.getGitDir(), options.getFileSystem(), isBare);
        } catch (IOException e) {
            // @SneakyThrows lets the wrapped RepositoryException leave the method even though the
            // method declares no checked exceptions.
            throw RepositoryException.wrap(e);
        }
        return new GitSvnBridge2(layout, provider, options, allowSymlinks, localRepo);
    }

    public static GitSvnBridge2 wrapRepository(Repository repo, CredentialProvider provider, OptionsSource options) {
        // A bare repository is located by its git directory, and a non-bare one by its work tree,
        // to match the layout lookup on the next line.
        File location = repo.isBare() ? repo.getDirectory() : repo.getWorkTree();
        AdminFileLocator layout = repo.isBare() ? AdminFileLocator.locateBare(location) : AdminFileLocator.locate(location);
        // The symlink flag here comes from the platform alone, as in openRepository.
        return new GitSvnBridge2(layout, provider, options, !isWindows, repo);
    }

    public static FileRepository createFileRepository(File dir, FS fs, boolean isBare) throws IOException {
        FileRepositoryBuilder builder = new FileRepositoryBuilder();
        // builder.setup() derives the remaining repository paths from this git directory. setBare
        // marks the repository as having no work tree.
        builder.setGitDir(dir);
        builder.setFS(fs);
        if (isBare) {
            builder.setBare();
        }
        return new FileRepository(builder.setup());
    }
    public static boolean isNotWindows() {
        return !isWindows();
    }
    public static boolean isWindows() {
        return isWindows;
    }private GitSvnBridge2(AdminFileLocator layout, CredentialProvider provider, OptionsSource options, boolean allowSymlinks, Repository
                           repository) {
        // The default URL formats go in first, so findUrlProvider and findFormatFor try them before
        // any format added later through addUrlProviderFormat.
        registerDefaultFormats();
        this.layout = layout;
        this.provider = provider;
        this.options = options;
        this.allowSymlinks = allowSymlinks;
        this.repository = repository;
        this.isOpen = true;
        // Must run after the fields above are assigned, because loading reads repository, options
        // and layout.
        ensureLoaded();
        this.cache = SvnSessionCache.forProvider(provider);
    }
    public MetadataStore getMetadataStore() {
        // The default storage is created only on first use. If a caller sets null through
        // setMetadataStore, a fresh default is built on the next call. The getters for the text
        // preparer and tracking store work the same way.
        if (metadataStore == null) {
            metadataStore = new GitSvnMetadataStorage(this);
        }
        return metadataStore;
    }
    public void setMetadataStore(MetadataStore metadataStore) {
        this.metadataStore = metadataStore;
    }
    public TextPreparer getTextPreparer() {
        if (textPreparer == null) {
            textPreparer = new MessageCleaner(this);
        }
        return textPreparer;
    }
    public TrackingStore getTrackingStore() {
        if (trackingStore == null) {
            trackingStore = new BranchTracking(this);
        }
        return trackingStore;
    }
    public void setTrackingStore(TrackingStore trackingStore) {
        this.trackingStore = trackingStore;
    }
    public void addUrlProviderFormat(UrlProviderFormat format) {
        // Appended after the two default formats, so a new format is consulted only when the
        // defaults return no provider or do not match.
        formats.add(format);
    }
    public SvnSessionCache getCache() {
        return cache;
    }public Repository getRepository() {
        Preconditions.checkNotNull(repository);
        return repository;
    }
    public RemoteRegistry getRemoteConfig() {
        // Does not call ensureLoaded. unloadState does not clear this field, so after flush or
        // close it still returns the registry that was loaded last.
        return remoteConfig;
    }
    public ConfigReader getGitConfig() {
        ensureLoaded();
        return gitConfig;
    }
    public AdminFileLocator getLayout() {
        return layout;
    }
    public boolean isFileModeEnabled() {
        return fileModeEnabled;
    }
    public boolean hasNoIndex() {
        ensureLoaded();
        // True when there is no index file, as in a bare repository or a work tree that has never
        // been staged.
        return !repository.getIndexFile().exists();
    }
    public Collection listRefs() {
        ensureLoaded();
        // The keys of getAllRefs are the full ref names, including HEAD, and each one is converted
        // through RefEntry into a RefName.
        Set refNames = repository.getAllRefs().keySet();
        Collection refs = new ArrayList(refNames.size());
        Iterator it = refNames.iterator();
        while (it.hasNext()) {
            RefEntry entry = RefEntry.of((String)it.next());
            refs.add(entry.toRefName());
        }
        return refs;
    }
    /**
     * Keeps HEAD and the refs under refs/heads/, refs/remotes/, refs/remote-tags/ and refs/tags/,
     * and skips every other ref with continue. For example, refs/tags/v1 is kept and
     * refs/notes/commits is dropped. The HashSet removes duplicates, so the result has no order.
     */
    public Collection listBranchesAndTags() {
        Set result = new HashSet();
        Iterator it = listRefs().iterator();
        while (it.hasNext()) {
            RefName entry = (RefName) it.next();
            String name = entry.getName();
            if (!name.equals("HEAD")) {
                if (!name.startsWith("refs/heads/")) {
                    if (!name.startsWith("refs/remotes/")) {
                        if (!name.startsWith("refs/remote-tags/")) {
                            if (!name.startsWith("refs/tags/")) {
                                continue;
                            }
                        }
                    }
                }
            }
            result.add(entry);
        }
        return result;
    }
    public Collection listFiles() {
        ensureLoaded();
        Collection entries = new LinkedList();
        File svnRoot = getLayout().getAdminDir();
        // A depth-first walk over the admin directory using an explicit stack, so deep trees
        // cannot overflow the call stack. The result follows the stack order and is not sorted.
        Stack queue = new Stack();
        queue.push(svnRoot);
        while (!queue.isEmpty()) {
            File dir = (File)queue.pop();
            File[] children = FileUtils.listFiles(dir);
            int i = 0;
            while (i < children.length) {
                File child = children[i];
                if (child.isDirectory()) {
                    queue.push(child);
                }
                // Only files that the layout recognises as revision map files are returned, as
                // paths relative to the layout.
                if (child.isFile() && layout.isRevMapFile(child)) {
                    entries.add(layout.toRelativePath(child));
                }
                i++;
            }
        }
        return entries;
    }
    public FetchState getSvnState() {
        ensureLoaded();
        return svnState;
    }
    public String getLineSeparator() {
        // CRLF on Windows and LF elsewhere. appendToFile ends each entry with this separator.
        return isWindows() ? "\r\n" : "\n";
    }
    public String getLfSeparator() {
        return "\n";
    }
    public OptionsSource getOptions() {
        return options;
    }
    public PathEncoding getPathEncoding() {
        ensureLoaded();
        return pathEncoding;
    }
    public boolean isCompatibilityMode() {
        // Reads the registry without calling ensureLoaded, relying on the state loaded by the
        // constructor or the last reload.
        return remoteConfig.isSvnMode();
    }
    public boolean hasSvnBase() {
        return getSvnState().getSvnBase() != null;
    }
    public boolean hasRemotes() {
        return getRemoteConfig().getRemotes().size() > 0;
    }
    public boolean isBare() {
        return repository.isBare();
    }public InputStream openBlob(GitObjectId objectId) {
        return CommitUtils.openBlobStream(repository, objectId);
    }
    public byte[] readBlob(GitObjectId objectId) {
        return CommitUtils.getBlobBytes(repository, objectId);
    }
    public GitObjectId writeBlob(byte[] data) {
        return writeBlobRange(data, 0, data.length);
    }
    @SneakyThrows
    public GitObjectId writeBlobRange(byte[] data, int offset, int length) {
        // Each write uses its own inserter and releases it in finally, even when the insert fails.
        // The returned id is derived from the blob's content.
        ObjectInserter inserter = repository.getObjectDatabase().newInserter();
        ObjectId objectId;
        try {
            objectId = inserter.insert(Constants.OBJ_BLOB, data, offset, length);
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        } finally {
            inserter.release();
        }
        GitObjectId result = GitObjectId.of(objectId);
        // A null id from the conversion is reported as a failed write, with the repository root in
        // the message.
        if (result == null) {
            throw new RepositoryException("Couldn't write a blob to the repository at " + layout.getRoot());
        }
        return result;
    }
    @SneakyThrows
    public GitObjectId writeBlobStream(InputStream stream, long size) {
        ObjectInserter inserter = repository.getObjectDatabase().newInserter();
        ObjectId objectId;
        try {
            // size is passed to the inserter as the blob length, so it must equal the number of
            // bytes the stream supplies.
            objectId = inserter.insert(Constants.OBJ_BLOB, size, stream);
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        } finally {
            inserter.release();
        }
        GitObjectId result = GitObjectId.of(objectId);
        if (result == null) {
            throw new RepositoryException("Couldn't write a blob to the repository at " + layout.getRoot());
        }
        return result;
    }
    @SneakyThrows
    public void initialize(SvnRemoteConfig newSvnRemote, boolean isBare, boolean isSvnMode, String svnPathEncoding,
                           AutoCrlfSetting autocrlfType) {
        ensureLoaded();
        // The encoding name is chosen in this order: the caller's name, then UTF-8 when
        // options.useUtf8() is true, then the JVM's native file name encoding. For example, a null
        // argument with useUtf8 false on a JVM whose sun.jnu.encoding is UTF-8 stores "UTF-8".
        String encodingName = svnPathEncoding;
        if (encodingName == null) {
            encodingName = !options.useUtf8() ? nativeEncoding : "UTF-8";
        }
        // Once remotes exist, the compatibility mode is fixed, and a request for the other mode
        // fails. With no remotes yet, the requested mode is recorded.
        if (remoteConfig.getRemotes().size() > 0) {
            if (remoteConfig.isSvnMode() != isSvnMode) {
                throw new RepositoryException("The repository at " + layout.getGitDir() + " already is in " + (remoteConfig.isSvnMode() ? "compatibility" : "incompatibility") + " mode");
            }
        } else {
            remoteConfig.setSvnMode(isSvnMode);
        }
        boolean existingConfig;
        try {
            existingConfig = layout.exists();
            if (!existingConfig) {
                if (isBare) {
                    File location = layout.getRoot();
                    // The new repository is built at the root as a bare git directory. reopen then
                    // drops and reloads the state against it, and the rebuilt registry loses the
                    // mode set above, which is why the mode is set again on the next lines.
                    layout = AdminFileLocator.locateBare(location);
                    repository.close();
                    repository = createFileRepository(location, options.getFileSystem(), true);
                    reopen();
                    remoteConfig.setSvnMode(isSvnMode);
                }
                // Only a repository whose layout did not exist yet is created. An existing one
                // keeps its objects and refs.
                repository.create(isBare);
            }
            StoredConfig config = repository.getConfig();
            // autocrlf can be true only on Windows. filemode and symlinks are taken from what the
            // options report for the repository directory.
            config.setBoolean("core", null, "autocrlf", isAutocrlf(autocrlfType));
            config.setString("core", null, "eol", isWindows() ? "crlf" : "lf");
            config.setBoolean("core", null, "filemode", options.supportsFileMode(repository.getDirectory()));
            config.setBoolean("core", null, "symlinks", options.supportsSymlinks(repository.getDirectory()));
            config.setString("svn", null, "pathnameencoding", encodingName);
            if (!existingConfig) {
                // The pack limits are written only for a newly created repository, so the values
                // of an existing one are left as they are.
                config.setString("pack", null, "windowmemory", "10m");
                config.setString("pack", null, "packsizelimit", "20m");
            }
            if (isBare) {
                // core.bare is only ever set to true here. A non-bare initialize leaves whatever
                // value was there before.
                config.setBoolean("core", null, "bare", true);
            }
            config.save();
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        }
        // This duplicate-name check runs after the config above has been saved, so a rejected
        // remote still leaves those settings written.
        if (remoteConfig.findRemote(newSvnRemote.getRemoteName()) != null) {
            throw new RepositoryException("Failed to add svn-remote \"" + newSvnRemote.getRemoteName() + "\" : remote with such name already exists");
        }
        remoteConfig.addRemote(newSvnRemote);
        // The shared static placeholder is stored in the fetch state before the registry saves
        // that state.
        svnState.setPlaceholder(placeholder);
        remoteConfig.save(this, gitConfig, svnState);
        layout.refresh();
    }public static boolean isAutocrlf(AutoCrlfSetting setting) {
        // For example, on Windows with a setting that is not disabled this returns true. On any
        // other platform it is always false.
        return isWindows() && !setting.isDisabled();
    }
    public GitSvnBridge2 withDirectory(File newLocation) {
        // Opens a separate bridge at another location with the same provider, options and symlink
        // flag. This bridge stays open.
        return openRepositoryWithMode(newLocation, provider, options, allowSymlinks);
    }
    public SvnRemote newSvnRemote(SvnRemoteConfig remoteConfig) {
        // Each SvnRemote built here shares this bridge's session cache, which close clears.
        return new SvnRemote(remoteConfig, this, cache);
    }
    public RemoteEntry findRemoteEntry(SvnLocation url, SvnRemoteConfig remoteConfig) {
        BranchPattern pattern = findMatchingEntry(url, remoteConfig);
        return pattern == null ? null : new RemoteEntry(remoteConfig, pattern);
    }
    public RemoteEntry findEntryForPath(SvnLocation url) {
        ensureLoaded();
        // Remotes are checked in registry order, and the first one that has a branch pattern
        // matching the URL wins. null means that no remote matches.
        Iterator it = remoteConfig.getRemotes().iterator();
        while (it.hasNext()) {
            SvnRemoteConfig config = (SvnRemoteConfig) it.next();
            BranchPattern pattern = findMatchingEntry(url, config);
            if (pattern != null) {
                return new RemoteEntry(config, pattern);
            }
        }
        return null;
    }
    public RemoteEntry findEntryFor(BranchLookup query) {
        RemoteRegistry config = getRemoteConfig();
        // Only visible remotes are offered to the query. The query picks the remote and then the
        // branch pattern, and either step can yield null.
        SvnRemoteConfig remoteConfig = query.findMatchingConfig(config.getVisibleRemotes());
        if (remoteConfig == null) {
            return null;
        }
        BranchPattern pattern = query.getBranchFor(remoteConfig);
        if (pattern == null) {
            return null;
        }
        return new RemoteEntry(remoteConfig, pattern);
    }
    public RevisionSpec resolveRef(RefName ref) {
        RevisionSpec commit = resolveRefTarget(ref);
        if (commit == null) {
            // throwUnresolved always throws through @SneakyThrows. The compiler cannot know that,
            // so the following throw is needed for the method to compile.
            throwUnresolved(ref);
            throw new UnsupportedOperationException();
        }
        return commit;
    }
    public RevisionSpec resolveRefTarget(RefName ref) {
        return resolveRefName(ref.getRefName());
    }
    public RevisionSpec resolveRefName(RefEntry ref) {
        ensureLoaded();
        Ref gitRef;
        try {
            gitRef = repository.getRef(ref.getName());
        } catch (IOException e) {
            // A read error and a missing ref both give null, so callers cannot tell the two apart.
            return null;
        }
        if (gitRef == null) {
            return null;
        }
        Ref target = gitRef.getTarget();
        // A symbolic ref, such as HEAD pointing at a branch, resolves to the name of its target
        // ref and not to an object id. This holds even when that branch has no commit yet.
        if (gitRef.isSymbolic()) {
            RefEntry entry = RefEntry.of(target.getName());
            return new RevisionSpec(entry.toRefName());
        }
        if (target.getObjectId() != null) {
            GitObjectId commitId = app.backup.sync.GitObjectId.of(target.getObjectId());
            return new RevisionSpec(commitId);
        }
        // A ref that is neither symbolic nor carries an object id is rejected.
        throw new UnsupportedOperationException();
    }
    public GitObjectId requireObject(RefName ref) {
        GitObjectId object = findObject(ref);
        if (object == null) {
            throwUnresolved(ref);
            throw new UnsupportedOperationException();
        }
        return object;
    }
    public GitObjectId findObject(RefName ref) {
        ensureLoaded();
        return findObjectFor(ref, true);
    }
    public GitObjectId findObjectByName(RefEntry ref) {
        // Unlike findObject, this returns the ref's own id without peeling an annotated tag.
        return lookupObjectId(ref);
    }
    @SneakyThrows
    public GitObjectId findObjectFor(RefName ref, boolean autodereferenceTags) {
        GitObjectId result = lookupObject(ref);
        // Peels one level: for an annotated tag, the tagged object's id is returned. A tag that
        // points at another tag yields the inner tag's id, not the commit's.
        if (result != null && autodereferenceTags) {
            RevWalk walk = new RevWalk(repository);
            RevTag tag;
            try {
                tag = walk.parseTag(result.getObjectId());
            } catch (IncorrectObjectTypeException e) {
                // not an annotated tag, the id is used as is
                return result;
            } catch (IOException e) {
                throw RepositoryException.wrap(e);
            } finally {
                walk.dispose();
            }
            // Reads the parsed tag after dispose, which releases only the walk and not the tag
            // already parsed.
            return GitObjectId.of(tag.getObject().getId());
        }
        return result;
    }
    public GitObjectId lookupObject(RefName ref) {
        ensureLoaded();
        return lookupObjectId(ref.getRefName());
    }
    public GitObjectId lookupObjectId(RefEntry ref) {
        ensureLoaded();
        Ref gitRef;
        try {
            gitRef = repository.getRef(ref.getName());
        } catch (IOException e) {
            return null;
        }
        if (gitRef == null) {
            return null;
        }
        // For a symbolic ref, JGit's getObjectId gives the id of the ref it points to. A ref
        // without an id, such as an unborn branch, gives null.
        ObjectId objectId = gitRef.getObjectId();
        return objectId == null ? null : app.backup.sync.GitObjectId.of(objectId);
    }
    public void reopen() {
        // The old use of the repository is closed and a new one is taken, and the state is then
        // reloaded from the repository's current config.
        unloadState();
        repository.incrementOpen();
        isOpen = true;
        ensureLoaded();
    }
    public CommitHistory openHistory(GitObjectId objectId) {
        ensureLoaded();
        return new CommitHistory(this, objectId);
    }
    public CommitHistory openHistoryForRef(RefName ref) {
        ensureLoaded();
        GitObjectId objectId = requireObject(ref);
        return openHistory(objectId);
    }
    public Collection listTrackingRefs() {
        // Keeps each ref that the tracking store maps to a tracked branch. The result is a HashSet
        // with no order.
        ensureLoaded();
        Collection refs = new HashSet();
        Iterator it = listRefs().iterator();
        while (it.hasNext()) {
            RefName ref = (RefName) it.next();
            if (hasTracking(ref)) {
                refs.add(ref);
            }
        }
        return refs;
    }
    public boolean hasTracking(RefName ref) {
        ensureLoaded();
        // A ref counts as tracking exactly when the store returns a tracked branch for it.
        return getTrackingStore().lookupBranch(ref) != null;
    }
    public void forgetBranch(RefName ref) {
        ensureLoaded();
        getTrackingStore().deleteBranch(ref);
    }
    public void dropTracking(RefName ref) {
        ensureLoaded();
        getTrackingStore().removeTracking(ref);
    }
    public RefName getTrackedRef(RefName ref) {
        ensureLoaded();
        return getTrackingStore().lookupBranch(ref);
    }
    public RemoteName getTrackedRemote(RefName ref) {
        ensureLoaded();
        return getTrackingStore().lookupRemote(ref);
    }
    public void trackFromHistory(RefName ref) throws RepositoryException {
        ensureLoaded();
        getTrackingStore().configureTracking(ref);
    }
    public void trackRef(RefName ref, RemoteName remote, RefName tracking) throws RepositoryException {
        ensureLoaded();
        getTrackingStore().trackRemoteRef(ref, remote, tracking);
    }
    public void trackPattern(RefName ref, RemoteName remote, BranchPattern pattern) {
        ensureLoaded();
        getTrackingStore().writeTracking(ref, remote, pattern);
    }
    public void close() {
        // Returns early when the bridge is already closed, so a second call does nothing.
        if (repository == null) {
            return;
        }
        unloadState();
        // Clears the session cache shared with every SvnRemote built by newSvnRemote.
        cache.clear();
        repository.incrementOpen();
        repository = null;
    }public void flush() {
        // Drops the cached config and svn state so the next access rereads them. As in reopen, the
        // use that unloadState closed is added back, so that close releases what is read after.
        unloadState();
        repository.incrementOpen();
        isOpen = true;
    }
    @SneakyThrows
    public GitObjectId commitTreeOf(GitObjectId commit) {
        RevWalk walk = new RevWalk(repository);
        RevCommit revCommit;
        try {
            revCommit = CommitUtils.parseCommit(walk, commit.getObjectId());
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        } finally {
            walk.dispose();
        }
        // The tree is read from the commit parsed before the walk was disposed. A null id is
        // reported as a parse error for that commit.
        GitObjectId objectId = GitObjectId.of(revCommit.getTree().toObjectId());
        if (objectId == null) {
            throw new RepositoryException("An error occurred while parsing commit " + commit);
        }
        return objectId;
    }
    public boolean hasSvnLayout() {
        return getLayout().exists();
    }
    @SneakyThrows
    public RevCommit parseCommit(GitObjectId objectId) {
        ensureLoaded();
        // Each parse uses its own RevWalk, which is disposed in finally. The returned commit or
        // tag stays usable after that.
        RevWalk walk = new RevWalk(repository);
        try {
            return CommitUtils.parseCommit(walk, objectId.getObjectId());
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        } finally {
            walk.dispose();
        }
    }@SneakyThrows
    public RevTag parseTag(GitObjectId objectId) {
        ensureLoaded();
        RevWalk walk = new RevWalk(repository);
        try {
            return walk.parseTag(GitObjectId.toObjectId(objectId));
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        } finally {
            walk.dispose();
        }
    }
    @SneakyThrows
    public GitObjectId writeCommit(CommitBuilder commit) {
        ObjectInserter inserter = repository.newObjectInserter();
        ObjectId objectId;
        try {
            objectId = inserter.insert(commit);
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        } finally {
            inserter.release();
        }
        // Unlike the blob writers, this returns the converted id without a null check. writeTag
        // behaves the same way.
        return GitObjectId.of(objectId);
    }
    @SneakyThrows
    public GitObjectId writeTag(TagBuilder tag) {
        ObjectInserter inserter = repository.newObjectInserter();
        ObjectId objectId;
        try {
            objectId = inserter.insert(tag);
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        } finally {
            inserter.release();
        }
        return GitObjectId.of(objectId);
    }
    @SneakyThrows
    public void appendToFile(RefName ref, AppendEntry line) {
        File file = layout.logFileForRef(ref);
        try {
            // A log file that does not exist yet is created, and the FileWriter then opens it in
            // append mode, so earlier entries are kept.
            if (file != null && !file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        }
        FileWriter fw = null;
        try {
            fw = new FileWriter(file, true);
            fw.write(line.toString());
            // Each entry ends with the platform separator, so one entry takes one line: CRLF on
            // Windows and LF elsewhere.
            fw.write(getLineSeparator());
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        } finally {
            // The writer is closed even when a write fails, and any error from closing it is not
            // rethrown.
            FileUtils.closeQuietly(fw);
        }
    }
    public void pruneEmptyDirs() {
        File svnRoot = getLayout().getAdminDir();
        Stack queue = new Stack();
        queue.push(svnRoot);
        while (!queue.isEmpty()) {
            File dir = (File)queue.pop();
            // Skips any path that no longer exists by the time it is taken from the stack.
            if (!dir.exists()) continue;
            File[] children = FileUtils.listFiles(dir);
            // A directory with children is not deleted. Only its subdirectories are queued, so the
            // walk reaches the empty leaves.
            if (children.length > 0) {
                int i = 0;
                while (i < children.length) {
                    File subDir = children[i];
                    if (subDir.isDirectory()) {
                        queue.push(subDir);
                    }
                    i++;
                }
                continue;
            }
            // delete empty directories upwards, never leaving the svn root
            File currentDir = dir;
            File parentDir = dir.getParentFile();
            while (true) {
                // Deletion climbs upward and stops at the admin root, at the first directory that
                // is not empty, or at a path outside the root. For example, if root/a holds only
                // an empty b, then b is deleted, then a, and the walk stops at root.
                if (currentDir.equals(svnRoot)) break;
                if (FileUtils.listFiles(currentDir).length != 0) break;
                File nextDir = parentDir;
                parentDir = parentDir.getParentFile();
                if (SVNPathUtil.isAncestor(svnRoot.getAbsolutePath(), currentDir.getAbsolutePath())) {
                    FileUtils.deleteFile(currentDir);
                    currentDir = nextDir;
                    continue;
                }
                break;
            }
        }
    }
    public MergeInfoHolder collectMergeInfo(Collection descendants) {
        MergeInfo result = null;
        Iterator it = descendants.iterator();
        while (it.hasNext()) {
            GitObjectId descendant = (GitObjectId)it.next();
            // Folds the info for each descendant into one result, starting from null. A descendant
            // without svn metadata or without a matching remote adds null. An empty collection
            // gives a holder of null.
            result = MergeInfo.merge(result, buildBranchInfo(descendant));
        }
        return MergeInfoHolder.of(result);
    }
    public boolean isLocked(RemoteName remote) {
        return getSvnState().isLocked(remote);
    }
    public AutoCrlfSetting getEolSetting() {
        return getSvnState().getEolSetting();
    }
    public String getSvnRootUrl() {
        return getSvnState().getRootUrl();
    }
    public int getSvnRevision() {
        return getSvnState().getRevision();
    }
    public int getSvnBaseRevision() {
        return getSvnState().getBaseRevision();
    }
    @SneakyThrows
    UrlProvider findUrlProvider(ConfigStore config, String section, String remote) {
        Iterator it = formats.iterator();
        while (it.hasNext()) {
            UrlProviderFormat format = (UrlProviderFormat)it.next();
            // The first format that returns a provider wins; if none does, the URL counts as
            // unspecified.
            UrlProvider result = format.readProvider(this, config, section, remote);
            if (result != null) {
                return result;
            }
        }
        // Raised through @SneakyThrows when no format returns a provider.
        throw new RepositoryException("SVN URL is not specified");
    }
    @SneakyThrows
    void saveUrlProvider(ConfigStore config, String section, String remote, UrlProvider provider) {
        // The provider is saved by the first format that claims it, in registration order.
        UrlProviderFormat format = findFormatFor(provider);
        if (format == null) {
            throw new RepositoryException("Cannot find corresponding format for saving SVN URL provider " + provider);
        }
        format.writeProvider(this, config, section, remote, provider);
    }
    private UrlProviderFormat findFormatFor(UrlProvider provider) {
        Iterator it = formats.iterator();
        while (it.hasNext()) {
            UrlProviderFormat candidate = (UrlProviderFormat)it.next();
            // The first format whose matches accepts the provider is used. null tells
            // saveUrlProvider to fail.
            if (!candidate.matches(provider)) continue;
            return candidate;
        }
        return null;
    }
    private void registerDefaultFormats() {
        formats.add(new DefaultUrlProviderFormat());
        formats.add(new LegacyUrlProviderFormat());
    }
    @SneakyThrows
    private void removeReachableCommits(List commits, GitObjectId rev) {
        RevWalk walk = new RevWalk(getRepository());
        try {
            walk.reset();
            RevCommit revCommit = walk.lookupCommit(rev.getObjectId());
            walk.markStart(revCommit);
            walk.setRevFilter(RevFilter.ALL);
            Iterator it = walk.iterator();
            while (true) {
                if (it.hasNext()) {
                } else {
                    return;
                }
                commits.remove((RevCommit)it.next());
                if (commits.size() == 0) {
                    return;
                }
            }
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        } finally {
            walk.dispose();
        }
    }
    private ParentedCommit diffCommits(GitObjectId oldObjectId, GitObjectId newObjectId) {
        CommitDiff treeDiff = new CommitDiff(this, parseCommit(oldObjectId));
        RevCommit newRev = parseCommit(newObjectId);
        return treeDiff.diff(newRev);
    }
    private MergeInfo buildBranchInfo(GitObjectId descendant) {
        // A commit without stored svn metadata contributes nothing to the merge info.
        SvnId svnId = getMetadataStore().loadMetadata(descendant);
        if (svnId == null) {
            return null;
        }
        RemoteEntry entry = findEntryFor(svnId);
        if (entry == null) {
            return null;
        }
        SvnRemote svnRemote = newSvnRemote(entry.getRemote());
        BranchPattern pattern = entry.getPattern();
        MergeRangeBuilder builder = new MergeRangeBuilder(svnRemote.getBasePath());
        // Covers exactly one revision, from r to r, on the pattern's path below the remote's base
        // path. For example, revision 42 adds the range 42 to 42.
        builder.addRevisionRange(pattern.getPath(), svnId.getRevision(), svnId.getRevision());
        return builder.build();
    }
    private BranchPattern findMatchingEntry(SvnLocation url, SvnRemoteConfig remoteConfig) {
        SvnLocation base = remoteConfig.getEffectiveRoot();
        // Compares only the base paths first, so a URL under a different base is rejected before
        // its path is examined.
        boolean within = SVNPathUtil.isWithinBasePath(base.getBasePath(), url.getBasePath());
        if (!within) {
            return null;
        }
        String baseStr = base.getPath();
        String otherStr = url.getPath();
        // Both paths lose their leading slash so that isAncestor and relativize compare them in
        // the same relative form. For example, "/repo" and "/repo/branches/x" become "repo" and
        // "repo/branches/x".
        if (baseStr.startsWith("/")) {
            baseStr = PathUtils.stripLeadingSlash(baseStr);
        }
        if (otherStr.startsWith("/")) {
            otherStr = PathUtils.stripLeadingSlash(otherStr);
        }
        if (!SVNPathUtil.isAncestor(baseStr, otherStr)) {
            return null;
        }
        // The part of the URL path below the remote root is what the branch layout matches against
        // its patterns.
        String pathSuffix = PathUtils.relativize(baseStr, otherStr);
        BranchLayout branchConfig = remoteConfig.getBranchConfig();
        return branchConfig.findPatternForPath(pathSuffix);
    }
    @SneakyThrows
    private void throwUnresolved(RefName ref) {
        throw new RepositoryException("Cannot resolve " + ref + " for repository at " + layout.getRoot());
    }
    private void ensureLoaded() {
        // Any one missing piece triggers a rebuild of all the loaded state.
        if (gitConfig == null || svnState == null || pathEncoding == null) {
            gitConfig = new ConfigReader(repository.getConfig());
            fileModeEnabled = options.readConfigFlag(this, "core", "filemode", true);
            // The path encoding name comes from gitConfig, which must be built first.
            pathEncoding = parsePathEncoding(gitConfig.getPathnameEncoding());
            File svnRootPath = layout.getAdminDir();
            // The fetch state is read from the admin directory. The remote registry is built last
            // because loading it needs both gitConfig and the fetch state.
            svnState = new FetchState(svnRootPath, this);
            svnState.load();
            remoteConfig = new RemoteRegistry();
            remoteConfig.load(this, gitConfig, svnState);
        }
    }
    private PathEncoding parsePathEncoding(String encodingName) {
        // "none", in any case, maps to PathEncoding.NONE; any other name becomes a custom encoding.
        return !"none".equalsIgnoreCase(encodingName) ? new CharsetPathEncoding(encodingName) : PathEncoding.NONE;
    }
    private void unloadState() {
        // The repository is closed only if this bridge holds an open use of it, so calling
        // unloadState twice closes it only once.
        if (isOpen) {
            repository.close();
            isOpen = false;
        }
        // Clearing these fields makes the next ensureLoaded reread them. remoteConfig is not
        // cleared and is replaced only when they are reloaded.
        if (gitConfig != null || svnState != null || pathEncoding != null) {
            gitConfig = null;
            svnState = null;
            pathEncoding = null;
        }
        if (gitConfig != null || svnState != null || pathEncoding != null) {
            gitConfig = null;
            svnState = null;
            pathEncoding = null;
        }
    }}
