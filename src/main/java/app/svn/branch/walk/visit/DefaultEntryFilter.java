/*
 * Builds a predicate for each branch walk that resolves a branch-relative path against the layout
 * root and asks the mirror's options whether that file is allowed.
 */
package app.svn.branch.walk.visit;

import java.io.File;
import java.util.function.Predicate;

import app.backup.sync.BranchPattern;
import app.svn.branch.GitSvnBridge2;

/**
 * Reports the paths that the mirror's options let a checkout of the branch write.
 */
public class DefaultEntryFilter implements EntryFilter {
    private final GitSvnBridge2 bridge;

    public DefaultEntryFilter(GitSvnBridge2 bridge) {
        this.bridge = bridge;
    }

    public Predicate<String> createFilter(BranchPattern pattern, long revision) {
        // The root is read once, when the filter is made. The options are consulted on every test.
        final File root = bridge.getLayout().getRoot();
        return new Predicate<String>() {
            public boolean test(String path) {
                return bridge.getOptions().isFileAllowed(new File(root, path));
            }
        };
    }
}
