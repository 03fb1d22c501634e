package app.svn.branch;

import app.backup.sync.CredentialProvider;
import app.backup.sync.GitObjectId;
import app.backup.sync.SyncHandler;
import app.backup.sync.OptionsSource;
import app.backup.sync.RefName;
import app.backup.sync.RefUpdateOperation;
import app.process.errors.CheckoutException;
import app.process.errors.ProcessException;
import app.process.errors.StateException;
import app.svn.branch.command.CommandFactory;
import app.svn.branch.command.ConfigCommand;
import app.svn.branch.command.DiffCommand;
import app.svn.branch.command.MergeCommand;
import app.svn.branch.command.ProcessCommandFactory;
import app.svn.branch.command.RebaseCommand;
import app.svn.branch.command.StatusCommand;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

import org.eclipse.jgit.util.FS;

/**
 * Default implementation for the environment/VCS bridging class.
 *
 */
public class GitSvnBridge implements SyncHandler {
	
	/**
	 * Optional. When null, file system and include/exclude checks use OptionsSource.DEFAULT and
	 * config flags go through a git config command.
	 */
	private OptionsSource env;
	private CommandFactory commands;
	
	/**
	 * Constructs an environment with a process based command factory
	 *
	 * @param loggerName Argument passed to the command factory
	 */
	public GitSvnBridge(String loggerName) {
		this(new ProcessCommandFactory(loggerName));
	}

	/**
	 * Constructs an environment on the given command factory
	 *
	 * @see #GitSvnBridge(String)
	 */
	public GitSvnBridge(CommandFactory factory) {
		this.commands=factory;
	}

	/**
	 * Checks if conversion dependencies are installed,
	 *
	 * @return true if conversion is allowed
	 */
	public boolean isAvailable() {
		return true;
	}

	/**
	 * Reads the boolean git-config variable with the given name. This method is implemented to use the:
	 * <ul>
	 *     <li>{@link OptionsSource#readConfigFlag(GitSvnBridge2, String, String, boolean)} if the respective one is specified</li>
	 *     <li>{@linkplain ConfigCommand} call with the respective arguments if the base repository is SVN</li>
	 *     <li>returns false otherwise</li>
	 * </ul>
	 *
	 * @param repository Base repository this method call is performed on
	 * @param type Configuration file category
	 * @param name Variable name
	 * @param preferSvn Passed on to the custom option source
	 * @return Value of the given option or false in any case if no custom option source is set and the base repository is Git
	 */
	public boolean readConfigFlag(GitSvnBridge2 repository, String type, String name, boolean preferSvn) {
		// A custom option source takes precedence for every repository, SVN layout or not.
		if (getEnvironment() != null) return getEnvironment().readConfigFlag(repository, type, name, preferSvn);

		if (!(repository.hasSvnLayout())) return false;
		final File gitDir = repository.getLayout().getGitDir();

		final ConfigCommand cmd = getCommandFactory().config(gitDir).setSection(type).setName(name);
		cmd.execute();
		// Only output equal to "true" in any letter case counts; anything else, including null,
		// gives false.
		return "true".equalsIgnoreCase(cmd.getOutput());
	}
	
	public FS getFileSystem() {
		OptionsSource v=getEnvironment();
		return v!=null ? v.getFileSystem() : OptionsSource.DEFAULT.getFileSystem();
	}
	
	public boolean isFileAllowed(File f) {
		OptionsSource v=getEnvironment();
		return v!=null ? v.isFileAllowed(f) : OptionsSource.DEFAULT.isFileAllowed(f);
	}
	public boolean isDirAllowed(File f) {
		OptionsSource v=getEnvironment();
		return v!=null ? v.isDirAllowed(f) : OptionsSource.DEFAULT.isDirAllowed(f);
	}
	
	public void onStart(GitSvnBridge2 ctx) {
		getCommandFactory().rebase(ctx.getLayout().getWorkTree()).setAbort(true).execute();
	}
	
	/**
	 * Rebases a given commit onto the other one.
	 *
	 * @param originalBase Original parent commit
	 * @param targetResult The commit we change the parent onto
	 */
	public void rebaseOnto(GitSvnBridge2 ctx, RevisionSpec checkout, GitObjectId originalBase, GitObjectId targetResult) throws CheckoutException {
		final File repository = ctx.getLayout().getWorkTree();
		final GitSvnBridge2 r = GitSvnBridge2.openRepository(repository, CredentialProvider.DEFAULT, this);
		final GitObjectId currentHead = r.requireObject(RefName.HEAD_REF);

		final RevisionSpec currentLoc = r.resolveRef(RefName.HEAD_REF);

		if (currentHead.equals(originalBase)) {
			checkOut(ctx, new RevisionSpec(targetResult), true);
			// Only when HEAD resolved through a ref: that ref is moved to the target and HEAD is
			// pointed back at it.
			if (currentLoc.hasNamedRef()) {
				RefUpdateOperation.updateRefTo(r, currentLoc.getNamedRef(), targetResult, true);
				RefUpdateOperation.applyRef(r, RefName.HEAD_REF, currentLoc);
			}
		} else {
			try {
				// A checkout that points at HEAD itself is not passed on
				if (checkout!=null && checkout.hasNamedRef() && RefName.HEAD_REF.equals(checkout.getNamedRef())) {
					checkout = null;
				}
				RebaseCommand cmd = getCommandFactory().rebase(repository).setInteractive(false).setOnto(new RevisionSpec(targetResult)).setBranch(checkout);
				
				// A null base means there is no upstream, so the rebase starts from the root
				// commit.
				if (originalBase == null) cmd.setRoot(true); else cmd.setUpstream(new RevisionSpec(originalBase));
				cmd.execute();
			} catch (ProcessException e) {
				// Rewraps process failures as the CheckoutException declared by this
				// method.
				throw new CheckoutException(e);
			}
		}
	}

	public void checkOut(GitSvnBridge2 ctx, RevisionSpec checkout, boolean force) {
		final File repository = ctx.getLayout().getWorkTree();
		assertGitRepo(repository);
		getCommandFactory().checkout(repository, checkout).setForce(force).execute();
	}

	public void resetToCommit(File repository, RevisionSpec spec, boolean hard) {
		assertGitRepo(repository);
		getCommandFactory().reset(repository, spec).setHard(hard).execute();
	}

	public void checkWorkTree(GitSvnBridge2 ctx) {
		final File repository = ctx.getLayout().getWorkTree();
		prepareIndex(repository);
		
		checkWorkingTreeClean(repository);
		checkIndexClean(repository);
	}

	public void onDelete(GitSvnBridge2 ctx, String message) {
		getCommandFactory().commit(ctx.getLayout().getWorkTree()).setMessage(message).execute();
	}

	/**
	 * Checks out the first commit, merges all listed commits, the first included, without
	 * committing, then commits everything at once. An empty list throws IndexOutOfBoundsException
	 * from get(0).
	 */
	public void mergeIntoHead(GitSvnBridge2 ctx, List<GitObjectId> commitsToMerge) throws CheckoutException {
		final File repository = ctx.getLayout().getWorkTree();
		assertGitRepo(repository);
		
		try {
			getCommandFactory().checkout(repository, new RevisionSpec(commitsToMerge.get(0)))
				.execute();
		} catch(ProcessException e) {
			throw new CheckoutException("An error occurred while merge: " + e.getMessage());
		}

		MergeCommand mergeCommand = getCommandFactory().merge(repository);
		mergeCommand.setNoCommit(true);
		for (GitObjectId commit : commitsToMerge) {
			mergeCommand.include(new RevisionSpec(commit));
		}
		try {
			mergeCommand.execute();
			
			getCommandFactory().commit(repository)
				.setMessage("Message")
				.setAll(true)
				.execute();
		} catch (ProcessException e) {
			throw new CheckoutException("An error occurred while merge: " + e.getMessage());
		}
	}
	
	public void fetchFrom(GitSvnBridge2 ctx, GitSvnBridge2 from) {
		final File fromGitDir = from.getLayout().getGitDir();
		final File repository = ctx.getLayout().getWorkTree();
		// The refs of the other repository, without HEAD, which is no ref to fetch into
		final Collection<RefName> refs = from.listBranchesAndTags();
		refs.remove(RefName.HEAD_REF);
		final Collection<String> spec = new ArrayList<String>(); 
		spec.addAll(collectWildcardRefspecs(refs));
		
		for(String v : spec) {
			// Runs one forced fetch per refspec, using the other git directory's absolute path as
			// the remote.
			getCommandFactory().fetch(repository)
				.setRemote(fromGitDir.getAbsolutePath())
				.setRefSpecs(Collections.singleton(v))
				.setForce(true)
				.execute();
		}
	}
		
	private String toRefspec(String s) {
		return "+" + s + ":" + s;
	}
	
	private Collection<String> collectWildcardRefspecs(Collection<RefName> refs) {
		Set<String> refspecs=new HashSet<String>();
		for(RefName ref : refs) {
			String pattern=ref.getName();
			
			if (isCovered(refspecs, pattern)) continue;
			
			int len=PathUtils.depthOf(pattern);
			Iterator<String> iter = PathUtils.splitPath(pattern).iterator();
			
			final StringBuilder path=new StringBuilder();
			
			// Keeps all segments but the last; a one-segment ref becomes just "*".
			for(int c=0; c<len-1; c++) {
				path.append(iter.next()).append('/');
			}
			path.append('*');
			
			refspecs.add(toRefspec(path.toString()));
		}
		return refspecs;
	}
	private boolean isCovered(Set<String> refspecs, String pattern) {
		for(String x : refspecs) {
			if (PathUtils.matches(x, pattern)) return true;
		}
		return false;
	}
	
	public void createRepository(GitSvnBridge2 ctx, boolean createEmpty, boolean bare) {
		getCommandFactory().init(ctx.getLayout().getRoot())
			.setEmpty(createEmpty)
			.setBare(bare)
			.execute();
	}
	
	public void setEnvironment(OptionsSource env) {
		this.env=env;
	}
	public OptionsSource getEnvironment() {
		return this.env;
	}
	public void stageFiles(File repositoryPath) {
		getCommandFactory().add(repositoryPath)
			.execute();
	}

	private void prepareIndex(File repository) {
		getCommandFactory().updateIndex(repository)
			.setRefresh(true)
			.setQuiet(true).execute();
	}

	@SneakyThrows
	private void checkWorkingTreeClean(File repository) {
		// With the exit code set, a dirty working tree makes the command fail, and the failure
		// becomes a StateException. @SneakyThrows lets it out without a throws clause.
		final StatusCommand cmd = getCommandFactory().status(repository).setQuiet(true).setExitCode(true);
		try {
			cmd.execute();
		} catch (ProcessException e) {
			throw new StateException("The working tree has unstaged changes", e);
		}
	}

	@SneakyThrows
	private void checkIndexClean(File repository) {
		// Compares the index, not the working tree, with HEAD; staged differences fail the
		// command.
		final DiffCommand cmd = getCommandFactory().diff(repository, new RevisionSpec(RefName.HEAD_REF))
			.setQuiet(true)
			.setExitCode(true)
			.setCached(true);
		
		try {
			cmd.execute();
		} catch (ProcessException e) {
			throw new StateException("The repository index has unstashed changes", e);
		}
	}

	private void assertGitRepo(File repository) {
		// Requires a .git directory, so bare repositories and a .git file both fail checkState.
		Preconditions.checkState(new File(repository, ".git").isDirectory());
	}
	
	private CommandFactory getCommandFactory() {
		return this.commands;
	}
}
