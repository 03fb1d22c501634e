package app.backup.sync;

import app.svn.branch.config.rules.PatternInfo;
import app.svn.branch.config.rules.PatternFileKind;

import java.util.List;

/**
 * Receives changes of text-matching configuration files such as .gitignore and .gitattributes.
 */
public interface ChangeListener
{

	void onChange( final GitObjectId treeId, final PatternFileKind type,
		final PatternInfo info, final PatternInfo base, final List added, final List removed );

	/**
	 * Interface fields are implicitly static and final, so these two listeners are shared by every
	 * user.
	 */
	static final ChangeListener NO_OP = new NoOpListener();

	static final ChangeListener DEFAULT = new RecursivePatternGuard();

}
