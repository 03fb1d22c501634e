package app.svn.edit;

import app.backup.sync.BranchPattern;
import app.backup.sync.GitObjectId;
import app.svn.branch.filter.RevisionFilter;

import org.eclipse.jgit.lib.FileMode;

/**
 * The state one revision's replay shares between its editors: the tree of the branch entry being
 * edited, the switches of the tracking editors, the commit policy and the parent resolver.
 */
public interface EditContext {
    void setActive(boolean active);

    boolean isEnabled();

    void reset();

    ParentResolver getParentResolver();

    void setPolicy(CommitPolicy policy);

    void setRevisionFilter(RevisionFilter revisionFilter);

    /** The revision being replayed. */
    void setRevision(long revision);

    void recordProperty(boolean isFile, String path, String name, String value);

    /** Starts the tree of an entry from the given tree (null for an empty one). */
    void startEntry(BranchPattern entry, GitObjectId baseTree);

    BranchPattern getEntry();

    /** Places the tree (or the blob, for a file) at the entry-relative path. */
    void putTree(String path, GitObjectId tree);

    void putFile(String path, FileMode mode, GitObjectId blob);

    GitObjectId getFile(String path);

    FileMode getFileMode(String path);

    void addDir(String path);

    /** Copies the empty directories recorded for a copy source below the path. */
    void putEmptyDirs(String path, BranchPattern source, String sourcePath, long sourceRevision);

    void delete(String path);

    /** Writes the entry's tree and returns its id. */
    GitObjectId writeTree();
}
