package app.svn.branch.walk;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import app.backup.sync.BranchPattern;

/**
 * What a walk of one branch found against svn: for each path, how svn differs from the git tree,
 * and whether svn still has the branch at all.
 */
public class WalkState {
    /** How svn has a path that the git tree has, or lacks. */
    public enum Change {
        UNCHANGED,
        /** Both have it, with other content. */
        MODIFIED,
        /** Only svn has it. */
        ADDED,
        /** Only the git tree has it. */
        DELETED
    }

    private final BranchPattern pattern;
    private final long revision;
    private final Map<String, Change> changes = new TreeMap<>();
    private final Set<String> seen = new HashSet<>();
    private boolean branchMissing;

    public WalkState(BranchPattern pattern, long revision) {
        this.pattern = pattern;
        this.revision = revision;
    }

    public BranchPattern getPattern() {
        return pattern;
    }

    public long getRevision() {
        return revision;
    }

    /** Marks a path that the git tree has. */
    public void see(String path) {
        seen.add(path);
    }

    public void record(String path, Change change) {
        changes.put(path, change);
    }

    /** Whether the git tree has the path, reported or not. */
    public boolean isSeen(String path) {
        return seen.contains(path);
    }

    public Change getChange(String path) {
        return changes.get(path);
    }

    /** Drops the path from what is reported. */
    public void skip(String path) {
        changes.remove(path);
    }

    public Map<String, Change> getChanges() {
        return Collections.unmodifiableMap(changes);
    }

    public boolean isBranchMissing() {
        return branchMissing;
    }

    public void setBranchMissing(boolean branchMissing) {
        this.branchMissing = branchMissing;
    }
}
