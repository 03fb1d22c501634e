package app.svn.branch.command;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * git init [--bare] in the directory, which is created first. An empty repository is made with an
 * empty template, so no sample hooks or info files are copied in.
 */
public class InitCommand extends GitCommand {
	private final File directory;
	private boolean empty;
	private boolean bare;

	InitCommand(ProcessCommandFactory factory, File directory) {
		super(factory, directory);
		this.directory=directory;
	}

	public InitCommand setEmpty(boolean empty) {
		this.empty=empty;
		return this;
	}

	public InitCommand setBare(boolean bare) {
		this.bare=bare;
		return this;
	}

	public void execute() {
		directory.mkdirs();
		super.execute();
	}

	protected List<String> arguments() {
		final List<String> args=new ArrayList<String>();
		args.add("init");
		if (bare) args.add("--bare");
		if (empty) args.add("--template=");
		return args;
	}
}
