package app.svn.branch.walk;

import app.backup.sync.GitObjectId;
import app.process.errors.RepositoryException;
import app.svn.branch.GitSvnBridge2;

import java.io.IOException;

import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.TreeFormatter;

/**
 * The tree a walk over a mirror starts from: the empty tree.
 */
public class EmptyTreeWriter {
    /** The id of the empty tree, written to the repository. */
    public GitObjectId emptyTreeFor(GitSvnBridge2 bridge) {
        ObjectInserter inserter = bridge.getRepository().newObjectInserter();
        try {
            GitObjectId tree = GitObjectId.of(inserter.insert(new TreeFormatter()));
            inserter.flush();
            return tree;
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        } finally {
            inserter.release();
        }
    }
}
