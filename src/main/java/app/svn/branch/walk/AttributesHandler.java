package app.svn.branch.walk;

import app.backup.sync.FilePath;
import app.backup.sync.RefName;
import app.process.errors.RepositoryException;
import app.svn.branch.GitSvnBridge2;

import java.io.IOException;

import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.TreeFormatter;

/**
 * The trees a walk over a mirror starts from: the commit at HEAD, or the empty tree.
 */
public class AttributesHandler {
    /** The commit HEAD points at, or null in a repository without commits. */
    public FilePath resolve(GitSvnBridge2 bridge) {
        return bridge.findObject(RefName.HEAD_REF);
    }

    /** The id of the empty tree, written to the repository. */
    public FilePath emptyTreeFor(GitSvnBridge2 bridge) {
        ObjectInserter inserter = bridge.getRepository().newObjectInserter();
        try {
            FilePath tree = FilePath.of(inserter.insert(new TreeFormatter()));
            inserter.flush();
            return tree;
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        } finally {
            inserter.release();
        }
    }
}
