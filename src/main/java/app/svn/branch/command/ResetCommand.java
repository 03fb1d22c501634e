/*
 * Builds the arguments of git reset to a revision fixed at construction. With --hard the index and
 * the work tree are overwritten too; without it, the branch and index move and the files in the
 * work tree stay as they are.
 */
package app.svn.branch.command;

import app.svn.branch.RevisionSpec;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * git reset [--hard] revision; without --hard it is git's mixed reset.
 */
public class ResetCommand extends GitCommand {
	private final RevisionSpec revision;
	private boolean hard;

	ResetCommand(ProcessCommandFactory factory, File workTree, RevisionSpec revision) {
		super(factory, workTree);
		this.revision=revision;
	}

	public ResetCommand setHard(boolean hard) {
		this.hard=hard;
		return this;
	}

	protected List<String> arguments() {
		final List<String> args=new ArrayList<String>();
		args.add("reset");
		if (hard) args.add("--hard");
		args.add(revision(revision));
		return args;
	}
}
