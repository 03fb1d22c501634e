package app.svn.edit;

import app.backup.sync.BranchPattern;
import app.svn.branch.DirCacheState;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.MappingEntry;

import java.util.List;

/**
 * Policy that returns the negation of the given flag.
 */
class NegatingPredicate implements CommitPolicy { public boolean shouldCommit(GitSvnBridge2 bridge, DirCacheState state, BranchPattern pattern, MappingEntry mapping, List items, boolean flag) { return !flag; } }
