/*
 * Builds the arguments of git checkout for a revision fixed at construction, adding -f only after
 * setForce(true) so local changes cannot stop the switch.
 */
package app.svn.branch.command;

import app.svn.branch.RevisionSpec;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * git checkout [-f] revision
 */
public class CheckoutCommand extends GitCommand {
	private final RevisionSpec revision;
	private boolean force;

	CheckoutCommand(ProcessCommandFactory factory, File workTree, RevisionSpec revision) {
		super(factory, workTree);
		this.revision=revision;
	}

	public CheckoutCommand setForce(boolean force) {
		this.force=force;
		return this;
	}

	protected List<String> arguments() {
		final List<String> args=new ArrayList<String>();
		args.add("checkout");
		if (force) args.add("-f");
		// The revision is written as its ref name when the spec has a named ref, otherwise as its
		// hex object id.
		args.add(revision(revision));
		return args;
	}
}
