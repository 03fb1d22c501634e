package app.svn.branch.walk.visit;

import java.util.function.Predicate;

import app.backup.sync.BranchPattern;

/**
 * Makes the filter of the paths that a walk of one branch at one revision reports.
 */
public interface EntryFilter {
    /** A filter of paths relative to the branch root: true for a path that is reported. */
    Predicate<String> createFilter(BranchPattern pattern, long revision);
}
