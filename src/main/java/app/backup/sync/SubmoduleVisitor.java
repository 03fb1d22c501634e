package app.backup.sync;

import app.svn.branch.SubmoduleEntry;

/**
 * Receives each svn submodule with its status and svn location.
 */
public interface SubmoduleVisitor {
    void visit(CheckedSubmodule submodule, SubmoduleEntry entry, SvnLocation url);
}
