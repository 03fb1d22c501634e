/*
 * Builds the arguments of git fetch for one remote and a set of refspecs, adding --force when it
 * is set. setRemote and setRefSpecs must both be called before execute, and the refspecs follow
 * the set's iteration order.
 */
package app.svn.branch.command;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * git fetch [--force] remote refspec...
 */
public class FetchCommand extends GitCommand {
	private String remote;
	private Set<String> refSpecs;
	private boolean force;

	FetchCommand(ProcessCommandFactory factory, File workTree) {
		super(factory, workTree);
	}

	public FetchCommand setRemote(String remote) {
		this.remote=remote;
		return this;
	}

	public FetchCommand setRefSpecs(Set<String> refSpecs) {
		this.refSpecs=refSpecs;
		return this;
	}

	public FetchCommand setForce(boolean force) {
		this.force=force;
		return this;
	}

	protected List<String> arguments() {
		final List<String> args=new ArrayList<String>();
		args.add("fetch");
		if (force) args.add("--force");
		args.add(remote);
		// addAll throws NullPointerException on a null set; an empty set fetches the refspecs that
		// git has configured for the remote.
		args.addAll(refSpecs);
		return args;
	}
}
