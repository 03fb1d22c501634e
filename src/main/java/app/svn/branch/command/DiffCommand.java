/*
 * Builds git diff against one revision, with --quiet, --exit-code and --cached each switched on by
 * a chained setter. --cached compares the index, not the work tree, with the revision. With
 * --exit-code git exits 1 on any difference, and since accepts is not overridden here, execute
 * then throws ProcessException.
 */
package app.svn.branch.command;

import app.svn.branch.RevisionSpec;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * git diff [--quiet] [--exit-code] [--cached] revision. With the exit code set, any difference
 * makes execute() fail.
 */
public class DiffCommand extends GitCommand {
	private final RevisionSpec revision;
	private boolean quiet;
	private boolean exitCode;
	private boolean cached;

	DiffCommand(ProcessCommandFactory factory, File workTree, RevisionSpec revision) {
		super(factory, workTree);
		this.revision=revision;
	}

	public DiffCommand setQuiet(boolean quiet) {
		this.quiet=quiet;
		return this;
	}

	public DiffCommand setExitCode(boolean exitCode) {
		this.exitCode=exitCode;
		return this;
	}

	public DiffCommand setCached(boolean cached) {
		this.cached=cached;
		return this;
	}

	protected List<String> arguments() {
		final List<String> args=new ArrayList<String>();
		args.add("diff");
		if (quiet) args.add("--quiet");
		if (exitCode) args.add("--exit-code");
		if (cached) args.add("--cached");
		args.add(revision(revision));
		// The trailing "--" marks the end of the revisions, so git never takes the revision
		// argument for a path.
		args.add("--");
		return args;
	}
}
