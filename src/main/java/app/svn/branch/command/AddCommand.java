package app.svn.branch.command;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * git add --all: stages every change of the work tree, deletions included.
 */
public class AddCommand extends GitCommand {
	AddCommand(ProcessCommandFactory factory, File workTree) {
		super(factory, workTree);
	}

	protected List<String> arguments() {
		return Arrays.asList("add", "--all");
	}
}
