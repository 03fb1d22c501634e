package app.svn.branch.command;

import app.backup.sync.GitObjectId;
import app.svn.branch.RevisionSpec;

import java.io.File;
import java.util.List;

/**
 * Base of the git command-line builders. A subclass collects its options and lists the arguments
 * that follow "git"; execute() runs them in the command's directory through the factory.
 */
public abstract class GitCommand {
	private final ProcessCommandFactory factory;
	private final File directory;
	private String output;

	protected GitCommand(ProcessCommandFactory factory, File directory) {
		this.factory=factory;
		this.directory=directory;
	}

	/**
	 * @return the arguments after "git" for the options set so far
	 */
	protected abstract List<String> arguments();

	/**
	 * Tells whether a non-zero exit code still counts as a result rather than a failure.
	 */
	protected boolean accepts(int exitCode) {
		return false;
	}

	/**
	 * Runs the command. A failing exit code throws the unchecked ProcessException.
	 */
	public void execute() {
		output=factory.run(directory, arguments(), this);
	}

	/**
	 * @return the standard output of the last run without its trailing line break, or null before
	 *         a run and after an accepted non-zero exit
	 */
	public String getOutput() {
		return output;
	}

	/**
	 * The git form of a revision: the ref name, or the hex object id.
	 */
	static String revision(RevisionSpec spec) {
		return spec.hasNamedRef() ? spec.getNamedRef().getName() : GitObjectId.toObjectId(spec.getObjectId()).name();
	}
}
