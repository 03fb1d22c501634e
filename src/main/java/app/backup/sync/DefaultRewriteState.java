/*
 * Holds the progress of a history rewrite: a queue of commits still to rewrite, the commits
 * already handled, old-to-new commit mappings, new parents for root commits, dropped commit-parent
 * pairs, a root spec and a dirty flag. The queue's head is its last element, so enqueue and
 * getQueueHead both work at the tail. flush writes the whole state, one keyword-prefixed line per
 * item, to a rewrite-state file in the repository's git directory; refresh reads that file back in
 * place of what memory holds, then deletes it.
 */
package app.backup.sync;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.lib.ObjectId;

import app.process.errors.RepositoryException;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.RevisionSpec;

/**
 * Rewrite state kept in memory; flush saves it to the git directory and refresh reads it back.
 */
public class DefaultRewriteState implements RewriteState {
    private static final String STATE_FILE = "rewrite-state";

    private final GitSvnBridge2 bridge;
    /**
     * The head is last; flush writes and refresh appends in this order, so the head survives a
     * round trip.
     */
    private final LinkedList<GitObjectId> queue = new LinkedList<>();
    private final Set<GitObjectId> handled = new HashSet<>();
    private final Map<GitObjectId, GitObjectId> commits = new HashMap<>();
    private final Map<GitObjectId, GitObjectId> roots = new HashMap<>();
    /**
     * Each pair is kept as the commit's text, a space and the parent's text; refresh rebuilds it
     * from the two fields after the keyword.
     */
    private final Set<String> droppedParents = new HashSet<>();
    private RevisionSpec root;
    private boolean dirty;

    public DefaultRewriteState(GitSvnBridge2 bridge) {
        this.bridge = bridge;
    }

    /**
     * Replaces commit from by commit to in the history of every given commit.
     */
    public DefaultRewriteState(GitSvnBridge2 bridge, GitObjectId from, GitObjectId to, Collection heads) {
        this(bridge);
        mapCommit(from, to);
        // The replacement is marked handled and from is handled through its mapping, so neither is
        // queued when it appears among the heads.
        handled.add(to);
        // The LinkedHashSet drops repeated heads but keeps their first order, which becomes the
        // queue order.
        for (Object head : new LinkedHashSet<Object>(heads)) {
            if (!isHandled((GitObjectId) head)) {
                enqueue((GitObjectId) head);
            }
        }
    }

    public void enqueue(GitObjectId commit) {
        // Queued again, a commit moves to the head, so it is rewritten before the commits that
        // were waiting for it.
        queue.remove(commit);
        queue.addLast(commit);
    }

    public void markHandled(GitObjectId commit) {
        queue.remove(commit);
        handled.add(commit);
    }

    public boolean isHandled(GitObjectId commit) {
        // A mapped commit counts as handled even if markHandled was never called for it.
        return handled.contains(commit) || commits.containsKey(commit);
    }

    public GitObjectId getQueueHead() {
        // On an empty queue LinkedList.getLast throws NoSuchElementException; isEmpty tells when
        // that would happen.
        return queue.getLast();
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }

    public Iterable<GitObjectId> listQueued() {
        // A copy, so the queue can be changed while the result is iterated.
        return new ArrayList<>(queue);
    }

    public void mapCommit(GitObjectId oldCommit, GitObjectId newCommit) {
        commits.put(oldCommit, newCommit);
    }

    public GitObjectId getMappedCommit(GitObjectId oldCommit) {
        return commits.get(oldCommit);
    }

    public void setRootParent(GitObjectId rootCommit, GitObjectId newParent) {
        roots.put(rootCommit, newParent);
    }

    public GitObjectId getRootParent(GitObjectId rootCommit) {
        return roots.get(rootCommit);
    }

    public void dropParent(GitObjectId commit, GitObjectId parent) {
        droppedParents.add(commit + " " + parent);
    }

    public boolean isParentDropped(GitObjectId commit, GitObjectId parent) {
        return droppedParents.contains(commit + " " + parent);
    }

    public void setRoot(RevisionSpec root) {
        this.root = root;
    }

    public RevisionSpec getRoot() {
        return root;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void flush() {
        List<String> lines = new ArrayList<>();
        // The root is written only when set, as an object id or as a ref name depending on which
        // the spec holds.
        if (root != null) {
            lines.add(root.hasObjectId() ? "root-id " + root.getObjectId() : "root-ref " + root.getNamedRef());
        }
        lines.add("dirty " + dirty);
        for (GitObjectId c : queue) {
            lines.add("queue " + c);
        }
        for (GitObjectId c : handled) {
            lines.add("handled " + c);
        }
        for (Map.Entry<GitObjectId, GitObjectId> e : commits.entrySet()) {
            lines.add("commit " + e.getKey() + " " + e.getValue());
        }
        for (Map.Entry<GitObjectId, GitObjectId> e : roots.entrySet()) {
            lines.add("root " + e.getKey() + " " + e.getValue());
        }
        for (String pair : droppedParents) {
            lines.add("drop " + pair);
        }
        try {
            // Files.write with no options creates or truncates the file, so each flush replaces
            // the previous state whole.
            Files.write(stateFile().toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        }
    }

    public void refresh() {
        File file = stateFile();
        if (!file.exists()) {
            return;
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        }
        // dirty is not cleared here; it keeps its value unless the file has a dirty line, which
        // flush always writes.
        queue.clear();
        handled.clear();
        commits.clear();
        roots.clear();
        droppedParents.clear();
        root = null;
        for (String line : lines) {
            String[] f = line.split(" ");
            switch (f[0]) {
                case "root-id": root = new RevisionSpec(id(f[1])); break;
                case "root-ref": root = new RevisionSpec(RefName.of(f[1])); break;
                case "dirty": dirty = Boolean.parseBoolean(f[1]); break;
                case "queue": queue.add(id(f[1])); break;
                case "handled": handled.add(id(f[1])); break;
                case "commit": commits.put(id(f[1]), id(f[2])); break;
                case "root": roots.put(id(f[1]), id(f[2])); break;
                case "drop": droppedParents.add(f[1] + " " + f[2]); break;
                // Any other keyword throws before the delete below, so the file stays on disk.
                default: throw new RepositoryException("Bad rewrite state line: " + line);
            }
        }
        // After a full read the file is gone, so a later refresh without a flush finds nothing and
        // keeps the loaded state.
        file.delete();
    }

    private static GitObjectId id(String name) {
        return GitObjectId.of(ObjectId.fromString(name));
    }

    private File stateFile() {
        return new File(bridge.getRepository().getDirectory(), STATE_FILE);
    }
}
