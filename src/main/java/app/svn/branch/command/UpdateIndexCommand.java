package app.svn.branch.command;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * git update-index [-q] [--refresh]. Quiet comes first, since git applies --refresh as soon as it
 * reads it; a quiet refresh goes on past files that need an update instead of failing.
 */
public class UpdateIndexCommand extends GitCommand {
	private boolean refresh;
	private boolean quiet;

	UpdateIndexCommand(ProcessCommandFactory factory, File workTree) {
		super(factory, workTree);
	}

	public UpdateIndexCommand setRefresh(boolean refresh) {
		this.refresh=refresh;
		return this;
	}

	public UpdateIndexCommand setQuiet(boolean quiet) {
		this.quiet=quiet;
		return this;
	}

	protected List<String> arguments() {
		final List<String> args=new ArrayList<String>();
		args.add("update-index");
		if (quiet) args.add("-q");
		if (refresh) args.add("--refresh");
		return args;
	}
}
