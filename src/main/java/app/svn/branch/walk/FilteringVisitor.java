package app.svn.branch.walk;

import java.util.function.Predicate;

import app.backup.sync.EntrySource;
import app.svn.branch.walk.visit.WalkMode;

/**
 * Drops the entries of the git tree that the mode or the filter leaves out of the report.
 */
public class FilteringVisitor extends WalkVisitor {
    private final WalkMode mode;
    private final Predicate<String> filter;

    public FilteringVisitor(WalkMode mode, Predicate<String> filter) {
        this.mode = mode;
        this.filter = filter;
    }

    public void visit(EntrySource entries) {
        if (!mode.includes(entries.entry(0)) || !filter.test(entries.name())) {
            state.skip(entries.name());
        }
    }

    public void leave(EntrySource entries) {
    }
}
