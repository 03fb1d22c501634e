package app.svn.branch.command;

import app.svn.branch.RevisionSpec;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * git rebase: either --abort, or [-i] --onto onto (--root | upstream) [branch].
 */
public class RebaseCommand extends GitCommand {
	private boolean abort;
	private boolean interactive;
	private boolean root;
	private RevisionSpec onto;
	private RevisionSpec upstream;
	private RevisionSpec branch;

	RebaseCommand(ProcessCommandFactory factory, File workTree) {
		super(factory, workTree);
	}

	public RebaseCommand setAbort(boolean abort) {
		this.abort=abort;
		return this;
	}

	public RebaseCommand setInteractive(boolean interactive) {
		this.interactive=interactive;
		return this;
	}

	public RebaseCommand setOnto(RevisionSpec onto) {
		this.onto=onto;
		return this;
	}

	/**
	 * @param branch the branch to rebase, or null for the current one
	 */
	public RebaseCommand setBranch(RevisionSpec branch) {
		this.branch=branch;
		return this;
	}

	public RebaseCommand setRoot(boolean root) {
		this.root=root;
		return this;
	}

	public RebaseCommand setUpstream(RevisionSpec upstream) {
		this.upstream=upstream;
		return this;
	}

	protected List<String> arguments() {
		final List<String> args=new ArrayList<String>();
		args.add("rebase");
		if (abort) {
			args.add("--abort");
			return args;
		}
		if (interactive) args.add("-i");
		if (onto!=null) {
			args.add("--onto");
			args.add(revision(onto));
		}
		if (root) args.add("--root");
		else if (upstream!=null) args.add(revision(upstream));
		// git rebase switches to a local branch given by its short name; a full ref name is a commit
		if (branch!=null) args.add(branch.hasNamedRef() && branch.getNamedRef().isBranch() ? branch.getNamedRef().getName().substring("refs/heads/".length()) : revision(branch));
		return args;
	}
}
