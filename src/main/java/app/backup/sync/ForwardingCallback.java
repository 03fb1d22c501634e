package app.backup.sync;

import app.svn.branch.AdminFileLocator;
import app.svn.branch.Preconditions;
import app.svn.branch.SubmoduleEntry;

class ForwardingCallback
	implements SubmoduleVisitor
{

	final ProgressMonitor options;

	final AdminFileLocator settings;

	final SubmoduleInitTask delegate;

	ForwardingCallback( final SubmoduleInitTask delegate,
		final ProgressMonitor options, final AdminFileLocator settings )
	{
		this.delegate = delegate;
		this.options = options;
		this.settings = settings;
	}


	/**
	 * Every visit reuses the monitor and locator given at construction. A null checker fails
	 * before the delegate runs.
	 */
	public void visit( final SubmoduleChecker checker, final SubmoduleEntry entry, final Commit commit )
	{
		Preconditions.checkNotNull( checker );
		delegate.visit( checker, entry, options, settings, commit );
	}

}
