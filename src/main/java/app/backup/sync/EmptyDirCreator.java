/*
 * Recreates empty directories in the working tree from recorded logs of empty paths. With no
 * branch set, runTask runs a whole-history log query whose EmptyDirHandler receives this creator
 * and its layout; with a branch and revision set, it reads that branch's log at that revision
 * directly through createDirsFromLog. validate accepts only both set or neither set, so setBranch
 * and setRevisionNumber must be called together.
 */
package app.backup.sync;

import app.svn.branch.AdminFileLocator;
import app.svn.branch.EmptyDirLog;
import app.svn.branch.FileUtils;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.Preconditions;

import java.io.File;
import java.util.Set;

public class EmptyDirCreator extends BaseOperation {
    private BranchPattern branch;
    /**
     * -1 means no revision was chosen; it pairs with a null branch.
     */
    private long revisionNumber = -1;

    public EmptyDirCreator(GitSvnBridge2 bridge) {
        super(bridge);
        this.branch = null;
    }

    @Override
    protected void runTask(ProgressMonitor monitor) {
        Preconditions.log().info("Creating empty directories for repository " + this.bridge.getLayout().getRoot());

        AdminFileLocator layout = this.bridge.getLayout();
        if (branch == null) {
            LogQuery logQuery = new LogQuery(bridge);
            logQuery.setWholeHistory(true);
            logQuery.setAllRefs(false);
            logQuery.setPathFilter(null);
            logQuery.setHandler(new EmptyDirHandler(this, layout));
            logQuery.run(ProgressMonitor.DEFAULT);
        } else {
            createDirsFromLog(branch, revisionNumber, layout);
        }
    }

    @Override
    protected void validate() {
        Preconditions.checkState(branch == null && revisionNumber == -1
                || branch != null && revisionNumber != -1);
    }


    public void setBranch(BranchPattern pattern) {
        this.branch = pattern;
    }

    public void setRevisionNumber(long revision) {
        this.revisionNumber = revision;
    }

    /**
     * Each logged path is made relative to the branch, mapped through the bridge's path encoding
     * and located in the layout. A path that does not locate is skipped with a warning, and
     * directories that already exist are left untouched.
     */
    final void createDirsFromLog(BranchPattern pattern, long rev, AdminFileLocator layout) {
        File log = layout.locate(pattern.getLogPath());
        if (log != null && log.exists()) {
            for(String path: (Set<String>) EmptyDirLog.read(log, rev)) {
                String result = pattern.getRelativePath(path);
                String mapped = this.bridge.getPathEncoding().mapPath(result);
                File file = layout.locate(mapped);
                if (file == null) {
                    Preconditions.log().warn("Attempting to access to path " + mapped + ", not creating empty directory");
                    continue;
                }
                if (!file.exists()) {
                    Preconditions.log().info("Creating empty directory " + file);
                    FileUtils.mkdirs(file);
                }
            }
        } else {
            // A missing or absent log file is not an error; only an info line is written.
            Preconditions.log().info("Not creating empty directories for " + pattern.getName()
                    + ": no unhandled log file is found");
        }
    }
}
