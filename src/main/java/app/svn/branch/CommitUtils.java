/*
 * Static helpers over a JGit repository reached through GitSvnBridge2. They copy commits and tags
 * into builders, stage or unstage single work-tree files, read blobs, peel revision specs down to
 * tree ids and gather reachable object ids. Blob reads go through openBlob, which rejects
 * non-blobs, and try getBytes before falling back to streaming when the object is too large.
 * Object collection uses one RevWalk in two passes: each ref is peeled and its commits are marked
 * as walk starts, then the walk yields commits whose ids, root trees and tree entries are added.
 */
package app.svn.branch;

import app.backup.sync.BranchPattern;
import app.backup.sync.GitObjectId;
import app.backup.sync.RefName;
import app.process.errors.RepositoryException;
import app.svn.branch.eol.PathEncoding;
import app.svn.branch.walk.CommitIterator;
import app.svn.branch.walk.EmptyTreeWriter;
import app.svn.branch.walk.WalkedTree;
import app.svn.branch.walk.TreeWalkRunner;
import app.svn.branch.config.rules.PatternInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import lombok.SneakyThrows;

import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheEditor;
import org.eclipse.jgit.errors.LargeObjectException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.events.IndexChangedEvent;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectStream;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.TagBuilder;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.util.io.EolCanonicalizingInputStream;
import org.tmatesoft.svn.core.SVNException;

/**
 * Utilities for creating and manipulating Git commits
 */
public class CommitUtils {
    /**
     * Copies the tree, author, committer, encoding, full message and parents, so a caller can
     * change single fields such as parents or message before writing a new commit.
     */
    public static CommitBuilder toCommitBuilder(RevCommit commit) {
        CommitBuilder builder = new CommitBuilder();
        builder.setTreeId(commit.getTree());
        builder.setAuthor(commit.getAuthorIdent());
        builder.setCommitter(commit.getCommitterIdent());
        builder.setEncoding(commit.getEncoding());
        builder.setMessage(commit.getFullMessage());
        builder.setParentIds(commit.getParents());
        return builder;
    }

    /**
     * Copies the message, target object, tag name and tagger of a parsed tag into a builder for
     * writing a new tag.
     */
    public static TagBuilder toTagBuilder(RevTag src) {
        TagBuilder tb = new TagBuilder();
        tb.setMessage(src.getFullMessage());
        tb.setObjectId(src.getObject());
        tb.setTag(src.getTagName());
        tb.setTagger(src.getTaggerIdent());
        return tb;
    }

    /**
     * Stages a work-tree file under its work-tree-relative path as a blob of end-of-line
     * canonicalized content. The file is read twice, first only to count the canonicalized bytes,
     * because the blob writer takes the length up front, and then to write the blob.
     */
    @SneakyThrows
    public static void addFileToIndex(GitSvnBridge2 bridge, File file) {
        final Repository repository = bridge.getRepository();
        final File workDir = repository.getWorkTree();
        // calculate blob length
        long length;
        final EolCanonicalizingInputStream stream = openEolStream(file);
        try {
            length = FileUtils.countBytes(stream);
        } finally {
            FileUtils.closeQuietly(stream);
        }
        // write the blob to get its object id
        final EolCanonicalizingInputStream stream1 = openEolStream(file);
        GitObjectId oid;
        try {
            oid = bridge.writeBlobStream(stream1, length);
        } finally {
            FileUtils.closeQuietly(stream1);
        }
        // and add index entry
        final String filePath = PathUtils.relativize(workDir, file);
        Preconditions.checkNotNull(filePath);
        // The index lock is released in the finally block even if committing the edit fails.
        final DirCache dc = repository.lockDirCache();
        try {
            DirCacheEditor editor = dc.editor();

            final ObjectInserter inserter = repository.newObjectInserter();
            try {
                IndexEntry ie = new IndexEntry(filePath, length, file, oid);
                editor.add(ie);
                editor.commit();
            } finally {
                inserter.release();
            }
        } finally {
            dc.unlock();
        }
        // Listeners are notified only after the edit is committed and the lock released.
        bridge.getRepository().fireEvent(new IndexChangedEvent());
    }

    /**
     * Deletes the index entry at the file's work-tree-relative path under the dir cache lock, then
     * fires the same index-changed event as addFileToIndex.
     */
    @SneakyThrows
    public static void removeFileFromIndex(GitSvnBridge2 bridge, File file) {
        final Repository repository = bridge.getRepository();
        final File workDir = repository.getWorkTree();
        // remove file from the index
        final String filePath = PathUtils.relativize(workDir, file);
        Preconditions.checkNotNull(filePath);
        final DirCache dc = repository.lockDirCache();
        try {
            DirCacheEditor editor = dc.editor();
            editor.add(new DirCacheEditor.DeletePath(filePath));
            editor.commit();
        } finally {
            dc.unlock();
        }
        bridge.getRepository().fireEvent(new IndexChangedEvent());
    }

    /**
     * Returns null when svnId is null or when no remote entry matches it.
     */
    public static BranchPattern resolveBranch(GitSvnBridge2 bridge, SvnId svnId) {
        if(svnId == null) return null;
        RemoteEntry re = bridge.findEntryFor(svnId);
        if(re == null) return null;
        return re.getPattern();
    }

    /**
     * Collects every commit the history iterator yields from the given commit, in the iterator's
     * order, using a fresh RevWalk that is disposed even if iteration fails.
     */
    public static List<RevCommit> collectCommitIds(GitSvnBridge2 bridge, RevCommit commit) {
        List<RevCommit> commits = new ArrayList<RevCommit>();
        RevWalk walk;
        walk = new RevWalk(bridge.getRepository());
        try {
            CommitIterator iterator = newHistoryIterator(walk, commit);
            while (iterator.hasNext()) {
                 commits.add(iterator.next());
            }
        } finally {
            walk.dispose();
        }
        return commits;
    }

    /**
     * RawText.isBinary judges the content, and the stream is closed afterwards.
     */
    public static boolean isBinaryBlob(Repository repository, GitObjectId oid) {
        return isBinaryStream(openBlobStream(repository, oid), true);
    }

    public static GitObjectId resolveId(GitSvnBridge2 bridge, PatternInfo pattern) {
        return resolveId(bridge, pattern, bridge.getPathEncoding());
    }

    /**
     * Writes the pattern's file content as a blob and returns its id, so equal content gives the
     * same id.
     */
    public static GitObjectId resolveId(GitSvnBridge2 bridge, PatternInfo pattern, PathEncoding pathEncoding) {
        return bridge.writeBlob(pattern.toFileContent(pathEncoding));
    }

    /**
     * True only when file modes are enabled on the bridge and the repository's file system
     * supports the execute bit.
     */
    public static boolean supportsExecutableBit(GitSvnBridge2 bridge) {
        return bridge.isFileModeEnabled() && bridge.getRepository().getFS().supportsExecute();
    }

    /**
     * Copies the ref's cached file into the admin directory under filename and returns true;
     * returns false and copies nothing when the ref has no cache file or it does not exist.
     */
    public static boolean restoreFromCache(GitSvnBridge2 bridge, RefName remoteRef, String filename) {
        AdminFileLocator gitFiles = bridge.getLayout();
        File cacheFile = gitFiles.logFileForRef(remoteRef);
        File destFile = new File(gitFiles.getAdminDir(), filename);
        if((cacheFile != null) && cacheFile.exists()) {
            FileUtils.copyFile(cacheFile, destFile);
            return true;
        } else
            return false;
    }

    /**
     * With useCache, an existing admin file is copied to the ref's cache location when there is
     * one and is then deleted either way, while a missing admin file does nothing. Without
     * useCache, the ref's cache file is deleted.
     */
    public static void cacheFile(GitSvnBridge2 bridge, RefName remoteRef, String filename, boolean useCache) {
        AdminFileLocator gitFiles = bridge.getLayout();
        final File cacheFile = gitFiles.logFileForRef(remoteRef);
        final File sourceFile = new File(gitFiles.getAdminDir(), filename);
        if(useCache) {
            if(!sourceFile.exists()) return;
            if(cacheFile != null)
                 FileUtils.copyFile(sourceFile, cacheFile);
            FileUtils.deleteFile(sourceFile);
        } else {
            if(cacheFile != null)
                FileUtils.deleteFile(cacheFile);
        }
    }

    /**
     * Drains the loader's stream in 1024-byte chunks into memory. I/O failures are rethrown as
     * RepositoryException, and the stream is closed in every case.
     */
    @SneakyThrows
    public static byte[] readAllBytes(Repository repository, ObjectLoader loader) {
        try {
            final ObjectStream stream = loader.openStream();
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                while(true) {
                    final int read = stream.read(buf);
                    if (read == -1) break;
                    baos.write(buf, 0, read);
                }
                return baos.toByteArray();
            } finally {
                stream.close();
            }
        } catch(IOException e) {
            throw RepositoryException.wrap(e);
        }
    }

    /**
     * getBytes refuses objects above its in-memory limit with LargeObjectException, so such blobs
     * are read through the stream instead, and the full content still ends up in one array.
     */
    public static byte[] getBlobBytes(Repository repository, GitObjectId oid) {
        final ObjectLoader objectLoader = openBlob(repository, oid);
        try {
            return objectLoader.getBytes();
        } catch (LargeObjectException noMem) {
            // The object won't open into memory. Use the streaming interface.
            return CommitUtils.readAllBytes(repository, objectLoader);
        }
    }

    /**
     * Small blobs come back as a byte-array stream and large ones as the loader's own stream,
     * which the caller must close. An OutOfMemoryError while loading is logged and replaced by one
     * naming the blob id and repository directory.
     */
    @SneakyThrows
    public static InputStream openBlobStream(Repository repo, GitObjectId oid) {
        try {
            ObjectLoader ldr = openBlob(repo, oid);
            try {
                return new ByteArrayInputStream(ldr.getBytes());
            } catch (LargeObjectException noMem) {
                try {
                    return ldr.openStream();
                } catch (IOException e) {
                    throw RepositoryException.wrap(e);
                }
            }
        } catch (OutOfMemoryError noobj) {
            Preconditions.log().errorWithCause(noobj.getMessage(), noobj);
            throw new OutOfMemoryError("Out-of-memory when trying to load blob " + oid + " from " +
                    repo.getDirectory() + ".");
        }
    }

    /**
     * Opens any object by id and fails the argument check for anything that is not a blob, for
     * example a tree id. Read failures are wrapped as RepositoryException.
     */
    @SneakyThrows
    public static ObjectLoader openBlob(Repository repository, GitObjectId oid) {
        try {
            final ObjectLoader objectLoader = repository.open(GitObjectId.toObjectId(oid));
            Preconditions.checkArgument(objectLoader.getType() == Constants.OBJ_BLOB, "Objetct " + oid + " is not a blob");
            return objectLoader;
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        }
    }

    /**
     * The close flag decides whether the stream is closed afterwards. A failure while closing is
     * ignored, so it cannot replace the result.
     */
    @SneakyThrows
    private static boolean isBinaryStream(InputStream stream, boolean close) {
        try {
            return RawText.isBinary(stream);
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        } finally {
            if(close)
                try {
                    stream.close();
                } catch (IOException e) {
                    // ignore
                }
        }
    }

    /**
     * The iterator reads from the caller's walk, so that walk must not be disposed while
     * iterating.
     */
    public static CommitIterator newHistoryIterator(RevWalk walk, RevCommit rev) {
        return new RevCommitIterator(walk, rev);
    }

    public static GitObjectId resolveEmptyTree(GitSvnBridge2 bridge) {
        return new EmptyTreeWriter().emptyTreeFor(bridge);
    }

    /**
     * LargeObjectException is logged and rethrown as a plain IOException carrying only its
     * message.
     */
    @SneakyThrows
    public static RevCommit parseCommit(RevWalk walk, AnyObjectId commitId) throws IOException {
        try {
            return walk.parseCommit(commitId);
        } catch (LargeObjectException e) {
            Preconditions.log().errorWithCause(e.getMessage(), e);
            throw new IOException(e.getMessage());
        }
    }

    public static RevCommit getCommitForRef(GitSvnBridge2 bridge, RefName refPath) {
        return bridge.parseCommit(bridge.requireObject(refPath));
    }

    /**
     * Resolves the spec to an object id, replaces a tag with its target, and replaces a commit
     * with its tree. For a tag on a commit, the tag is parsed, its commit is parsed and the
     * commit's tree id is returned; a tree id passes through unchanged.
     */
    @SneakyThrows
    public static GitObjectId resolveTreeish(GitSvnBridge2 bridge, RevisionSpec spec) {
        GitObjectId objectId = resolveObjectId(bridge, spec);
        RevWalk walk = new RevWalk(bridge.getRepository());
        try {
            try {
                RevObject object = parseObject(objectId, walk);
                if(object.getType() == Constants.OBJ_TAG) {
                    Preconditions.checkState(object instanceof RevTag);
                    objectId = GitObjectId.of(((RevTag)object).getObject());
                }
                object = parseObject(objectId, walk);
                if(object.getType() == Constants.OBJ_COMMIT) {
                    Preconditions.checkState(object instanceof RevCommit);
                    objectId = GitObjectId.of(((RevCommit)object).getTree());
                }
                return objectId;
            } catch (MissingObjectException e) {
                throw RepositoryException.wrap(e);
            } catch (IOException e) {
                throw RepositoryException.wrap(e);
            }
        } finally {
            walk.dispose();
        }
    }

    /**
     * An explicit object id is used as is; otherwise the named ref is looked up, and a ref that
     * does not resolve raises RepositoryException naming the spec.
     */
    public static GitObjectId resolveObjectId(GitSvnBridge2 bridge, RevisionSpec spec) throws RepositoryException {
        if(spec.hasObjectId()) return spec.getObjectId();
        GitObjectId objectId = bridge.findObjectFor(spec.getNamedRef(), false);
        if(objectId == null)
            throw new RepositoryException("Cannot resolve " + spec);
        return objectId;
    }

    /**
     * Each ref's target is peeled first, and a ref resolving to null fails the not-null check. Tag
     * ids and non-commit targets are added directly, while commits only become walk starts. The
     * result is a linked list with no duplicate filtering.
     */
    @SneakyThrows
    public static Collection<GitObjectId> collectAllObjectIds(GitSvnBridge2 bridge) {
        Collection<GitObjectId> objects = new LinkedList<GitObjectId>();
        final RevWalk walk = new RevWalk(bridge.getRepository());
        walk.reset();
        try {
            for(RefName ref: (Collection<RefName>) bridge.listRefs())
                objects = collectObjectsFrom(objects, walk, Preconditions.checkNotNull(bridge.findObjectFor(ref, false)));
            // This must run after every ref is processed, because the walk yields only commits
            // reachable from starts already marked.
            objects = collectTreeIds(objects, walk, bridge);
            return objects;
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        } catch (SVNException e) {
            throw RepositoryException.wrap(e);
        } finally {
            walk.release();
        }
    }

    /**
     * Fails when the remote reports no uuid, naming the remote URL.
     */
    @SneakyThrows
    public static void checkSvnUuid(SvnRemote remote) {
        if(remote.getUuid() == null) {
            throw new RepositoryException("Unable to fetch uuid of SVN repository " + remote.getUrl());
        }
    }

    /**
     * Iterates the walk prepared by collectObjectsFrom. Each commit adds its own id, its root tree
     * id and whatever the tree walk collects.
     */
    private static Collection<GitObjectId> collectTreeIds(Collection<GitObjectId> collection, RevWalk walk, GitSvnBridge2 repo) throws IOException, SVNException {
        for(RevCommit commit : walk) {
            final RevTree tree = commit.getTree();
            collection.add(GitObjectId.of(commit.getId()));
            collection.add(GitObjectId.of(tree.getId()));
            collection = collectTreeObjects(collection, repo, tree);
        }
        return collection;
    }

    /**
     * Loads the body so type-specific fields, such as a tag's target or a commit's tree, are
     * available. A null parse result raises RepositoryException.
     */
    private static RevObject parseObject(GitObjectId objectId, RevWalk walk) throws IOException, RepositoryException {
        RevObject result = walk.parseAny(objectId.getObjectId());
        if(result == null)
            throw new RepositoryException("Cannot load object " + objectId);
        walk.parseBody(result);
        return result;
    }

    /**
     * Runs a non-recursive tree walk over the given tree, with CollectingVisitor adding entry ids
     * into the same collection that is returned.
     */
    private static Collection<GitObjectId> collectTreeObjects(Collection<GitObjectId> collection, GitSvnBridge2 repo, RevTree tree) throws IOException, SVNException {
        TreeWalkRunner runner = new TreeWalkRunner();
        runner.add(new WalkedTree(repo, GitObjectId.of(tree.getId())));
        runner.setRecursive(false);
        runner.setVisitor(new CollectingVisitor(collection));
        runner.run();
        return collection;
    }

    /**
     * A tag adds its own id and is followed to its target, a commit is only marked as a walk
     * start, and any other type is added as is. For a tag on a commit, this adds the tag id and
     * marks the commit.
     */
    private static Collection<GitObjectId> collectObjectsFrom(Collection<GitObjectId> objects, RevWalk walk, GitObjectId objectId) throws IOException {
        RevObject object = walk.parseAny(objectId.getObjectId());
        walk.parseBody(object);
        switch(object.getType()) {
            case Constants.OBJ_COMMIT:
                walk.markStart((RevCommit)object);
                break;
            case Constants.OBJ_TAG:
                objects.add(GitObjectId.of(object.getId()));
                return collectObjectsFrom(objects, walk, GitObjectId.of(((RevTag)object).getObject()));
            default:
                objects.add(GitObjectId.of(object.getId()));
                break;
        }
        return objects;
    }

    /**
     * Both reads in addFileToIndex open the file here, so the counted length and the written blob
     * get the same conversion. Binary detection is off, so CRLF becomes LF in every file.
     */
    private static EolCanonicalizingInputStream openEolStream(File file) {
        return new EolCanonicalizingInputStream(new BufferedInputStream(FileUtils.openFileStream(file)), false);
    }

    public static String getMessageWithoutMetadata(RevCommit rev) {
        return stripSvnMetadata(rev.getFullMessage());
    }

    /**
     * Null becomes an empty string. Otherwise the message is cleaned first, and the metadata is
     * then stripped from the cleaned text.
     */
    public static String stripSvnMetadata(String logMessage) {
        if(logMessage == null) return "";
        logMessage = MessageCleaner.getInstance().clean(logMessage);
        return SvnIdParser.createParser().strip(logMessage);
    }
}
