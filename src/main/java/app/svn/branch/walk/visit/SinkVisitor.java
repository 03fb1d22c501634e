package app.svn.branch.walk.visit;

import java.util.List;
import java.util.Map;

import app.backup.sync.EntrySource;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.PathUtils;
import app.svn.branch.Preconditions;
import app.svn.branch.walk.WalkState;
import app.svn.branch.walk.WalkVisitor;

/**
 * Once the walk is done, reports what is left of its findings to the sink and the log, one line a
 * path: "M" modified, "A" only in svn, "D" only in git, then the svn path.
 */
public class SinkVisitor extends WalkVisitor {
    private final GitSvnBridge2 bridge;
    private final List<String> sink;

    public SinkVisitor(GitSvnBridge2 bridge, WalkState state, List<String> sink) {
        super(state);
        this.bridge = bridge;
        this.sink = sink;
    }

    public void visit(EntrySource entries) {
    }

    public void leave(EntrySource entries) {
        if (!isRoot(entries)) {
            return;
        }
        for (Map.Entry<String, WalkState.Change> change : state.getChanges().entrySet()) {
            String line = change.getValue().name().charAt(0) + " "
                    + PathUtils.joinPath(state.getPattern().getPath(), change.getKey());
            sink.add(line);
            Preconditions.log().info(bridge.getLayout().getRoot() + ": " + line + " at r" + state.getRevision());
        }
    }
}
