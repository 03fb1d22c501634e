package app.svn.branch.command;

import app.svn.branch.RevisionSpec;

import java.io.File;

/**
 * Creates the git commands; each one runs in the given work tree (or directory) on execute().
 */
public interface CommandFactory {
	ConfigCommand config(File gitDir);

	RebaseCommand rebase(File workTree);

	CheckoutCommand checkout(File workTree, RevisionSpec revision);

	ResetCommand reset(File workTree, RevisionSpec revision);

	CommitCommand commit(File workTree);

	MergeCommand merge(File workTree);

	FetchCommand fetch(File workTree);

	InitCommand init(File directory);

	AddCommand add(File workTree);

	UpdateIndexCommand updateIndex(File workTree);

	StatusCommand status(File workTree);

	DiffCommand diff(File workTree, RevisionSpec revision);
}
