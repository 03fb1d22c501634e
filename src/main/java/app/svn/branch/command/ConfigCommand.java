package app.svn.branch.command;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * git config section.name: reads one variable. An unset variable (exit code 1) leaves the output
 * null instead of failing.
 */
public class ConfigCommand extends GitCommand {
	private String section;
	private String name;

	ConfigCommand(ProcessCommandFactory factory, File gitDir) {
		super(factory, gitDir);
	}

	public ConfigCommand setSection(String section) {
		this.section=section;
		return this;
	}

	public ConfigCommand setName(String name) {
		this.name=name;
		return this;
	}

	protected List<String> arguments() {
		return Arrays.asList("config", section + "." + name);
	}

	protected boolean accepts(int exitCode) {
		return exitCode==1;
	}
}
