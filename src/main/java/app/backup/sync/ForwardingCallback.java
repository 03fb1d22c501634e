package app.backup.sync;

import app.svn.branch.AdminFileLocator;
import app.svn.branch.Preconditions;
import app.svn.branch.SubmoduleEntry;

class ForwardingCallback
	implements SubmoduleVisitor
{

	final ProgressMonitor monitor;

	final AdminFileLocator layout;

	final SubmoduleInitTask delegate;

	ForwardingCallback( final SubmoduleInitTask delegate,
		final ProgressMonitor monitor, final AdminFileLocator layout )
	{
		this.delegate = delegate;
		this.monitor = monitor;
		this.layout = layout;
	}


	/**
	 * Every visit reuses the monitor and locator given at construction. A null submodule fails
	 * before the delegate runs.
	 */
	public void visit( final CheckedSubmodule submodule, final SubmoduleEntry entry, final SvnLocation url )
	{
		Preconditions.checkNotNull( submodule );
		delegate.visit( submodule, entry, monitor, layout, url );
	}

}
