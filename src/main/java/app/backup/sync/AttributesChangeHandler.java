/*
 * Acts as a tree visitor over pairs of entries, with the source at index 0 and the destination at
 * index 1. When a .gitattributes or .gitignore entry is visited, it loads the old and new rules
 * and passes both to PatternChangeNotifier with the stored listener and tree id. The repository's
 * EOL setting decides whether each file kind is handled, and leave does nothing.
 */
package app.backup.sync;

import app.svn.branch.config.rules.AttributeRules;
import app.svn.branch.config.rules.IgnoreRules;
import app.svn.branch.config.rules.PatternLoader;
import app.svn.branch.config.rules.PatternFileKind;

/**
 * Looks for changes in .gitattributes and .gitignore files and notifies the listener about the
 * changes inside them.
 */
class AttributesChangeHandler
	implements TreeVisitor
{

	final app.svn.branch.GitSvnBridge2 repository;

	final ChangeListener listener;

	final GitObjectId treeId;

	AttributesChangeHandler( final app.svn.branch.GitSvnBridge2 repository,
		final ChangeListener listener, final GitObjectId treeId )
	{
		this.repository = repository;
		this.listener = listener;
		this.treeId = treeId;
	}


	public void visit( final EntrySource sources )
	{
		final TreeEntry srcEntry = sources.entry( 0 );
		final TreeEntry dstEntry = sources.entry( 1 );
		// When the source side is missing, as for an added file, the name comes from the
		// destination entry. Only an exact name match selects a branch below.
		final String fileName = srcEntry.isMissing() ? dstEntry.getPath() : srcEntry.getPath();
		final AutoCrlfSetting autoCrlf = repository.getEolSetting();
		// Attributes are loaded when the setting handles attributes or EOL. Ignore rules below are
		// loaded only when it handles ignores.
		if ( ".gitattributes".equals( fileName ) && ( autoCrlf.handlesAttributes() || autoCrlf.handlesEol() ) )
		{
			final GitObjectId srcAttrsId = srcEntry.getObjectId();
			final GitObjectId dstAttrsId = dstEntry.getObjectId();
			// A null object id on either side yields null rules, so an added or removed file
			// reaches notifyChange with one side null.
			final AttributeRules srcAttrs = srcAttrsId == null ? null : PatternLoader.loadAttributes( sources.name(),
				repository.readBlob( srcAttrsId ), repository.getPathEncoding() );
			final AttributeRules dstAttrs = dstAttrsId == null ? null : PatternLoader.loadAttributes( sources.name(),
				repository.readBlob( dstAttrsId ), repository.getPathEncoding() );
			PatternChangeNotifier.notifyChange( PatternFileKind.GIT_ATTRIBUTES, srcAttrs, dstAttrs, listener, treeId );
		}
		else if ( ".gitignore".equals( fileName ) && autoCrlf.handlesIgnores() )
		{
			final GitObjectId srcIgnoresId = srcEntry.getObjectId();
			final GitObjectId dstIgnoresId = dstEntry.getObjectId();
			final IgnoreRules srcIgnores = srcIgnoresId == null ? null : PatternLoader.loadIgnores( sources.name(),
				repository.readBlob( srcIgnoresId ), repository.getPathEncoding() );
			final IgnoreRules dstIgnores = dstIgnoresId == null ? null : PatternLoader.loadIgnores( sources.name(),
				repository.readBlob( dstIgnoresId ), repository.getPathEncoding() );
			PatternChangeNotifier.notifyChange( PatternFileKind.GIT_IGNORE, srcIgnores, dstIgnores, listener, treeId );
		}
	}


	public void leave( final EntrySource tree )
	{
	}

}
