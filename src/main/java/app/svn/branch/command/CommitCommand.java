/*
 * Builds the arguments of git commit from a message and an optional -a flag, both set through
 * chained setters before execute.
 */
package app.svn.branch.command;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * git commit [-a] -m message
 */
public class CommitCommand extends GitCommand {
	private String message;
	private boolean all;

	CommitCommand(ProcessCommandFactory factory, File workTree) {
		super(factory, workTree);
	}

	public CommitCommand setMessage(String message) {
		this.message=message;
		return this;
	}

	public CommitCommand setAll(boolean all) {
		this.all=all;
		return this;
	}

	protected List<String> arguments() {
		final List<String> args=new ArrayList<String>();
		args.add("commit");
		if (all) args.add("-a");
		args.add("-m");
		// The message is passed as a single argument, so spaces and line breaks need no quoting;
		// setMessage must be called first, because ProcessBuilder rejects a null argument.
		args.add(message);
		return args;
	}
}
