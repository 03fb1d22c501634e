package app.svn.branch.command;

import app.process.errors.ProcessException;
import app.svn.branch.RevisionSpec;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the commands as processes of the git executable found on the PATH.
 */
public class ProcessCommandFactory implements CommandFactory {
	private final Logger logger;

	/**
	 * @param loggerName name of the java.util.logging logger that each command line and its
	 *        output are appended to; null uses this class's name
	 */
	public ProcessCommandFactory(String loggerName) {
		this.logger=Logger.getLogger(loggerName!=null ? loggerName : ProcessCommandFactory.class.getName());
	}

	public ConfigCommand config(File gitDir) {
		return new ConfigCommand(this, gitDir);
	}

	public RebaseCommand rebase(File workTree) {
		return new RebaseCommand(this, workTree);
	}

	public CheckoutCommand checkout(File workTree, RevisionSpec revision) {
		return new CheckoutCommand(this, workTree, revision);
	}

	public ResetCommand reset(File workTree, RevisionSpec revision) {
		return new ResetCommand(this, workTree, revision);
	}

	public CommitCommand commit(File workTree) {
		return new CommitCommand(this, workTree);
	}

	public MergeCommand merge(File workTree) {
		return new MergeCommand(this, workTree);
	}

	public FetchCommand fetch(File workTree) {
		return new FetchCommand(this, workTree);
	}

	public InitCommand init(File directory) {
		return new InitCommand(this, directory);
	}

	public AddCommand add(File workTree) {
		return new AddCommand(this, workTree);
	}

	public UpdateIndexCommand updateIndex(File workTree) {
		return new UpdateIndexCommand(this, workTree);
	}

	public StatusCommand status(File workTree) {
		return new StatusCommand(this, workTree);
	}

	public DiffCommand diff(File workTree, RevisionSpec revision) {
		return new DiffCommand(this, workTree, revision);
	}

	/**
	 * Runs "git arguments" in the directory and returns its standard output without the trailing
	 * line break. A non-zero exit the command accepts gives null; any other throws ProcessException
	 * with git's error output.
	 */
	String run(File directory, List<String> arguments, GitCommand command) {
		final List<String> line=new ArrayList<String>();
		line.add("git");
		line.addAll(arguments);
		logger.fine("Running " + line + " in " + directory);
		File errors=null;
		try {
			errors=File.createTempFile("git", ".err");
			final Process process=new ProcessBuilder(line).directory(directory).redirectError(errors).start();
			process.getOutputStream().close();
			final String output=new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			final int exitCode=process.waitFor();
			logger.log(Level.FINEST, output);
			if (exitCode==0) return output.endsWith("\n") ? output.substring(0, output.length()-1) : output;
			if (command.accepts(exitCode)) return null;
			throw new ProcessException(line + " failed with exit code " + exitCode + ": " + Files.readString(errors.toPath()).trim());
		} catch (IOException e) {
			throw new ProcessException("Cannot run " + line + ": " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ProcessException("Interrupted while running " + line);
		} finally {
			if (errors!=null) errors.delete();
		}
	}
}
