/*
 * Builds the arguments of git merge for the commits added through include, in the order they were
 * added; more than one commit makes it an octopus merge. With --no-commit git stops before
 * committing and leaves the merged result staged.
 */
package app.svn.branch.command;

import app.svn.branch.RevisionSpec;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * git merge [--no-commit] commit...
 */
public class MergeCommand extends GitCommand {
	private boolean noCommit;
	private final List<RevisionSpec> commits=new ArrayList<RevisionSpec>();

	MergeCommand(ProcessCommandFactory factory, File workTree) {
		super(factory, workTree);
	}

	public MergeCommand setNoCommit(boolean noCommit) {
		this.noCommit=noCommit;
		return this;
	}

	/**
	 * Adds one more commit to merge.
	 */
	public MergeCommand include(RevisionSpec commit) {
		commits.add(commit);
		return this;
	}

	protected List<String> arguments() {
		final List<String> args=new ArrayList<String>();
		args.add("merge");
		if (noCommit) args.add("--no-commit");
		// Each commit becomes its ref name or hex id; with no commit included, the line is a bare
		// git merge.
		for (RevisionSpec c : commits) args.add(revision(c));
		return args;
	}
}
