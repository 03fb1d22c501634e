package app.backup.sync;

import app.svn.branch.AdminFileLocator;
import app.svn.branch.SubmoduleEntry;

/**
 * Does the work for one svn submodule of the mirror whose admin area is given.
 */
public interface SubmoduleProcessor {
    void visit(CheckedSubmodule submodule, SubmoduleEntry entry, ProgressMonitor monitor, AdminFileLocator layout,
               SvnLocation url);
}
