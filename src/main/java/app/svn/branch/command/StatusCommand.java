package app.svn.branch.command;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The status of the work tree against the index: git diff-files [--quiet] [--exit-code]. With the
 * exit code set, unstaged changes make execute() fail.
 */
public class StatusCommand extends GitCommand {
	private boolean quiet;
	private boolean exitCode;

	StatusCommand(ProcessCommandFactory factory, File workTree) {
		super(factory, workTree);
	}

	public StatusCommand setQuiet(boolean quiet) {
		this.quiet=quiet;
		return this;
	}

	public StatusCommand setExitCode(boolean exitCode) {
		this.exitCode=exitCode;
		return this;
	}

	protected List<String> arguments() {
		final List<String> args=new ArrayList<String>();
		args.add("diff-files");
		if (quiet) args.add("--quiet");
		if (exitCode) args.add("--exit-code");
		return args;
	}
}
