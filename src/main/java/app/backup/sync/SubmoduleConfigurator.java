/*
 * Rewrites the svn submodule entries of the bridge's repository. In layout mode it adds one new
 * entry; otherwise it rewrites every entry whose label or path matches a target. runTask collects
 * all submodules with a full status check, builds a SubmoduleChange holding every entry, and
 * applies it at the layout root. Building a changed entry opens the submodule's own repository and
 * walks it with a SubmoduleConfigCallback that receives this configurator, the builder and a
 * report flag. When the callback reports nothing, the entry is filled from the submodule's single
 * remote. The setters are meant to be called before running, and reset clears the target, the
 * layout flag and the new name.
 */
package app.backup.sync;

import app.svn.branch.BranchLayout;
import app.svn.branch.MirrorLocation;
import app.svn.branch.Preconditions;
import app.svn.branch.SubmoduleEntryBuilder;
import app.svn.branch.SubmoduleLocation;
import app.svn.branch.SubmoduleChange;
import app.svn.branch.SubmoduleEntry;
import app.svn.branch.SvnRemoteConfig;
import app.process.errors.MetadataException;
import app.process.errors.RepositoryException;
import lombok.SneakyThrows;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Updates the svn submodules by either submodule path, or new tree layout.
 */
public class SubmoduleConfigurator
	extends BaseOperation
{

	/**
	 * targetName and targetSubmodulePath are mutually exclusive, because each setter clears the other.
	 */
	private String targetName;

	private String targetSubmodulePath;

	private String newOwnerUrl;

	/**
	 * Selects changeByLayout over changeMatchingEntries, and makes configureSubmodule set a
	 * location relative to the mirror location.
	 */
	private boolean usePathLayout;

	private String newName;

	private String newPath;

	/**
	 * Created lazily on first use by getMirrorLocation and then reused, including after reset.
	 */
	private MirrorLocation mirrorLocation;

	public SubmoduleConfigurator( final app.svn.branch.GitSvnBridge2 bridge )
	{
		super( bridge );
	}


	@Override
	protected void runTask( final ProgressMonitor monitor )
	{
		// Every run performs a new full status query, so statuses reflect the repository at run
		// time.
		final List submodules = loadEntries( monitor );
		final SubmoduleChange change = selectChange( submodules );
		// Null means no submodule matched by name or path, so nothing is written.
		if ( change != null )
		{
			applyChange( change );
		}
	}


	@Override
	protected void validate()
	{
		// Both targets may be null. Then matchesSubmodule accepts nothing, so outside layout mode
		// runTask writes nothing.
		Preconditions.checkState( targetName == null || targetSubmodulePath == null );
	}


	@Override
	protected void reset()
	{
		// Clearing targetName also clears targetSubmodulePath through the setter. newOwnerUrl, newPath
		// and the mirror location are kept.
		setTargetName( null );
		setUsePathLayout( false );
		setNewName( null );
	}


	public void setTargetName( final String name )
	{
		this.targetName = name;
		targetSubmodulePath = null;
	}


	public void setTargetSubmodulePath( final String path )
	{
		this.targetSubmodulePath = path;
		targetName = null;
	}


	public void setNewOwnerUrl( final String url )
	{
		this.newOwnerUrl = url;
	}


	public void setUsePathLayout( final boolean usePathLayout )
	{
		this.usePathLayout = usePathLayout;
	}


	public void setNewName( final String name )
	{
		this.newName = name;
	}


	public void setNewPath( final String path )
	{
		this.newPath = path;
	}


	private SubmoduleChange selectChange( final List submodules )
	{
		final SubmoduleChange change;
		// Layout mode adds a new entry. Otherwise, existing entries that match name or path are
		// rewritten.
		if ( usePathLayout )
		{
			change = changeByLayout( submodules );
		}
		else
		{
			change = changeMatchingEntries( submodules );
		}
		return change;
	}


	private void applyChange( final SubmoduleChange change )
	{
		// The change holds the whole entry list, unchanged entries included, and is written
		// relative to the layout root.
		change.apply( bridge.getLayout().getRoot(), bridge );
	}


	private List loadEntries( final ProgressMonitor monitor )
	{
		return newQuery( monitor ).getSubmodules();
	}


	private SubmoduleStatusChecker newQuery( final ProgressMonitor monitor )
	{
		final SubmoduleStatusChecker query = new SubmoduleStatusChecker( bridge );
		// Set before run so that the statuses read by applyStatus are filled for this query.
		query.setFullCheck( true );
		query.run( monitor );
		return query;
	}


	/**
	 * newName serves as the new submodule's name and newPath as its path, both for the duplicate
	 * check and for updateSubmodule.
	 */
	private SubmoduleChange changeByLayout( final List submodules )
	{
		// The duplicate check runs before the submodule repository is opened, so a clash fails
		// without touching it.
		checkNotDuplicate( submodules, newName, newPath );
		// UNKNOWN is the status handed to updateSubmodule and its callback for a new entry.
		final SubmoduleEntry realEntry = buildStateChange( SubmoduleStatus.UNKNOWN );
		return buildChange( submodules, realEntry );
	}


	private SubmoduleChange buildChange( final List submodules, final SubmoduleEntry realEntry )
	{
		final SubmoduleChange change = new SubmoduleChange();
		for ( final Iterator i = submodules.iterator(); i.hasNext(); )
		{
			final CheckedSubmodule submodule = (CheckedSubmodule) i.next();
			change.add( submodule.getEntry() );
		}
		// Existing entries keep their order and the new entry goes last.
		change.add( realEntry );
		return change;
	}


	private SubmoduleEntry buildStateChange( final SubmoduleStatus status )
	{
		// newOwnerUrl, newPath and newName map to owner URL, path and label. Unset values leave the
		// defaults.
		final SubmoduleEntryBuilder builder = SubmoduleEntryBuilder.createDefault();
		if ( newOwnerUrl != null )
		{
			builder.setOwnerUrl( newOwnerUrl );
		}
		if ( newPath != null )
		{
			builder.setPath( newPath );
		}
		if ( newName != null )
		{
			builder.setLabel( newName );
		}
		// updateSubmodule locates the submodule repository by newPath and names it by newName in
		// its errors.
		return updateSubmodule( builder, status, newName, newPath );
	}


	/**
	 * NOT_INITIALIZED and NO_HEAD throw, which aborts the whole change before anything is written.
	 */
	@SneakyThrows
	private SubmoduleEntryBuilder applyStatus( final SubmoduleStatus status,
		final SubmoduleEntryBuilder builder, final String name, final String path )
	{
		// OK and UNKNOWN leave the builder as given. For URL_MISMATCH and SWITCHED, updateSubmodule
		// changes the builder in place, and its returned entry is not used.
		switch ( status )
		{
		case OK:
		case UNKNOWN:
			break;
		case NOT_INITIALIZED:
			throw new RepositoryException( "Cannot update svn submodule " + "\"" + name +
				"\": it is not initialized" );
		case NO_HEAD:
			throw new RepositoryException( "Cannot update svn submodule " + "\"" + name +
				"\": it has no HEAD commit" );
		case URL_MISMATCH:
		case SWITCHED:
			Preconditions.log().info( "Altering svn submodule \"" + name +
				"\" configuration" );
			updateSubmodule( builder, status, name, path );
			break;
		case UNSUPPORTED:
			Preconditions.fail( "Status type " + status + " is not supported yet " +
				"in svn submodule reconfiguration" );
		default:
			Preconditions.fail( "Unknown status type " + status + " of svn submodule " + "\"" +
				name + "\"" );
			break;
		}
		return builder;
	}


	@SneakyThrows
	private SubmoduleEntry updateSubmodule( final SubmoduleEntryBuilder builder,
		final SubmoduleStatus status, final String name, final String path )
	{
		// The path is mapped through the path encoding before lookup. A null directory means no
		// repository was found there.
		final File gitDir = bridge.getLayout().locate(
			bridge.getPathEncoding().mapPath( path ) );
		if ( gitDir == null )
		{
			throw new RepositoryException( "Attempting to access to " + path + ", " +
				"not updating such submodule" );
		}
		final app.svn.branch.GitSvnBridge2 subBridge = app.svn.branch.GitSvnBridge2.openRepository( gitDir,
			null, bridge.getOptions() );
		try
		{
			// A one-element array lets SubmoduleConfigCallback report back through a final reference.
			final boolean[] reported = { false };
			final SubmoduleWalker walker = new SubmoduleWalker( subBridge );
			walker.setStrict( true );
			walker.setRecursive( false );
			// The one-element array is shared with the callback, which can set its element to
			// report that it handled the entry.
			walker.setCallback( new SubmoduleConfigCallback( this, builder, status, name, subBridge, reported ) );
			walker.run( ProgressMonitor.DEFAULT );
			if ( !reported[0] )
			{
				// Without a report, the entry is configured from the submodule's only svn remote.
				addRepository( builder, name, subBridge );
			}
			// Built before the finally block closes the sub-bridge.
			return builder.build();
		}
		finally
		{
			subBridge.close();
		}
	}


	private void addRepository( final SubmoduleEntryBuilder builder, final String name,
		final app.svn.branch.GitSvnBridge2 subBridge ) throws RepositoryException
	{
		final Collection remoteConfigs = subBridge.getRemoteConfig().getRemotes();
		// Exactly one svn remote is required. For example, zero or two remotes fail, with the
		// count in the message.
		if ( remoteConfigs.size() != 1 )
		{
			throw new RepositoryException( "Cannot add repository at " + subBridge.getLayout().getWorkTree() +
				" as a submodule: its has " + remoteConfigs.size() + " svn remotes" );
		}
		Preconditions.checkState( remoteConfigs.iterator().hasNext() );
		final SvnRemoteConfig rc = (SvnRemoteConfig) remoteConfigs.iterator()
			.next();
		// Zero unpushed local commits and revision -1 are passed, with the default branch of that
		// remote.
		configureSubmodule( builder, SubmoduleStatus.NO_HEAD, rc.getRemoteName(), 0, rc
			.getBranchConfig().getTrunk(), -1, name, subBridge );
	}


	@SneakyThrows
	final void configureSubmodule( final SubmoduleEntryBuilder builder,
		final SubmoduleStatus status, final RemoteName svnRemote,
		final long unpushed, final BranchPattern remoteBranch, final long revision,
		final String name, final app.svn.branch.GitSvnBridge2 bridge )
	{
		// Local commits not yet pushed block any rewrite. addRepository passes 0, so it never
		// fails here.
		if ( unpushed != 0 )
		{
			throw new RepositoryException( "Cannot update svn submodules configuration " + "file: svn submodule \"" +
				name + "\" has unpushed local commits" );
		}
		// The message then always reports the branch as null.
		if ( remoteBranch == null )
		{
			throw new RepositoryException(
				"Bad HEAD commit of the svn submodule \"" + name + "\": git " + "branch " + remoteBranch +
					" contradict the repository layout" );
		}
		// With an svn base, a remote config is built from the saved svn state; otherwise the
		// remote is looked up by name.
		final SvnRemoteConfig newRemote = resolveRemote( bridge, svnRemote );
		final BranchLayout branchConfig = newRemote.getBranchConfig();
		builder.setRevision( revision );
		builder.setRemoteName( svnRemote );
		builder.setBranches( branchConfig );
		final BranchPattern detached = resolveDetachedBranch( bridge, svnRemote, remoteBranch );
		// With an svn base, the branch from the saved state replaces remoteBranch.
		builder.setMainBranch( detached );
		// Layout mode takes the location relative to the mirror location. URL_MISMATCH gets an
		// absolute location at the effective root. SWITCHED and NO_HEAD keep the existing location.
		if ( usePathLayout )
		{
			builder.setSvnLocation( locationOfRemote( newRemote ) );
		}
		else if ( status == SubmoduleStatus.URL_MISMATCH )
		{
			builder.setSvnLocation( absoluteLocation( newRemote ) );
		}
		else
		{
			// Outside layout mode, any status other than URL_MISMATCH, SWITCHED or NO_HEAD fails
			// this state check.
			Preconditions.checkState( status == SubmoduleStatus.SWITCHED || status == SubmoduleStatus.NO_HEAD );
		}
	}


	private SvnRemoteConfig resolveRemote( final app.svn.branch.GitSvnBridge2 bridge,
		final RemoteName svnRemote )
	{
		final SvnRemoteConfig oldRemote;
		if ( bridge.hasSvnBase() )
		{
			oldRemote = new SvnRemoteConfig( bridge, svnRemote, bridge.getSvnState(),
				"backup-remote" );
		}
		else
		{
			oldRemote = bridge.getRemoteConfig().findRemote( svnRemote );
		}
		return oldRemote;
	}


	private BranchPattern resolveDetachedBranch( final app.svn.branch.GitSvnBridge2 bridge,
		final RemoteName svnRemote, final BranchPattern configValue ) throws MetadataException
	{
		if ( bridge.hasSvnBase() )
		{
			final BranchPattern oldDetached = bridge.getSvnState()
				.getBranch( svnRemote );
			if ( oldDetached == null )
			{
				// An svn base without a saved branch for this remote is treated as broken
				// metadata.
				throw new MetadataException( "Incorrect detached state of the repsoritory at " +
					"\"" + bridge.getLayout().getWorkTree() + "\": no detachedBranch is specified in the config" );
			}
			return oldDetached;
		}
		return configValue;
	}


	private SubmoduleLocation locationOfRemote( final SvnRemoteConfig newRemote )
	{
		// Builds the location from the remote's effective root and the mirror location's svn URL.
		return SubmoduleLocation.of( newRemote.getEffectiveRoot(), getMirrorLocation().getSvnUrl() );
	}


	private SubmoduleLocation absoluteLocation( final SvnRemoteConfig newRemote )
	{
		// Uses only the effective root, with no mirror involved.
		return new SubmoduleLocation( newRemote.getEffectiveRoot() );
	}


	private MirrorLocation getMirrorLocation()
	{
		if ( mirrorLocation == null )
		{
			mirrorLocation = new MirrorLocation( bridge, true );
		}
		return mirrorLocation;
	}


	private SubmoduleEntry changeFromEntry( final CheckedSubmodule submodule )
	{
		final SubmoduleEntry entry = submodule.getEntry();
		// The new label, owner and path are applied before the status handling.
		final SubmoduleEntryBuilder builder = applyConfig( SubmoduleEntryBuilder.fromEntry( entry ) );
		// The stored label and path are passed, so updateSubmodule finds the submodule at its
		// current path even when newPath moves it.
		return applyStatus( submodule.getStatus(), builder, entry.getLabel(), entry
			.getPath() ).build();
	}


	private SubmoduleEntryBuilder applyConfig( final SubmoduleEntryBuilder builder )
	{
		if ( newName != null )
		{
			builder.setLabel( newName );
		}
		if ( newOwnerUrl != null )
		{
			builder.setOwnerUrl( newOwnerUrl );
		}
		if ( newPath != null )
		{
			builder.setPath( newPath );
		}
		return builder;
	}


	/**
	 * Every matching entry is rewritten, not just the first, and non-matching entries are carried
	 * over unchanged. targetName is matched against entry names and targetSubmodulePath against
	 * entry paths.
	 */
	private SubmoduleChange changeMatchingEntries( final List<CheckedSubmodule> submodules )
	{
		final SubmoduleChange change = new SubmoduleChange();
		// Records whether any entry matched, so an all-miss run returns null instead of an
		// unchanged list.
		boolean modified = false;
		for ( final Iterator i = submodules.iterator(); i.hasNext(); )
		{
			final CheckedSubmodule submodule = (CheckedSubmodule) i.next();
			if ( matchesSubmodule( submodule, targetName, targetSubmodulePath ) )
			{
				modified = true;
				final SubmoduleEntry newEntry = changeFromEntry( submodule );
				change.add( newEntry );
			}
			else
			{
				change.add( submodule.getEntry() );
			}
		}
		if ( !modified )
		{
			Preconditions.log().info( "Couldn't find a submodule to reconfigure" );
			return null;
		}
		return change;
	}


	@SneakyThrows
	private static void checkNotDuplicate( final List submodules,
		final String name, final String path )
	{
		// Throws when newName equals an existing name or newPath equals an existing path. When both
		// are null, nothing matches.
		if ( containsSubmodule( submodules, name, path ) )
		{
			throw new RepositoryException( "Cannot create an svn submodule " +
				": a submodule with such name or path already exists" );
		}
	}


	private static boolean containsSubmodule( final List<CheckedSubmodule> submodules,
		final String name, final String path )
	{
		// Stops at the first match, so any single clash is enough to fail.
		return findSubmodule( submodules, name, path ) != null;
	}


	private static CheckedSubmodule findSubmodule( final List<CheckedSubmodule> submodules,
		final String name, final String path )
	{
		for ( final Iterator i = submodules.iterator(); i.hasNext(); )
		{
			final CheckedSubmodule submodule = (CheckedSubmodule) i.next();
			if ( matchesSubmodule( submodule, name, path ) )
			{
				return submodule;
			}
		}
		return null;
	}


	private static boolean matchesSubmodule( final CheckedSubmodule submodule,
		final String name, final String path )
	{
		final SubmoduleEntry entry = submodule.getEntry();
		// Either field alone is enough. For example, name "a" with path "x" matches an entry
		// labelled "a" at path "y".
		return ( name != null && name.equals( entry.getLabel() ) ) ||
			( path != null && path.equals( entry.getPath() ) );
	}

}
