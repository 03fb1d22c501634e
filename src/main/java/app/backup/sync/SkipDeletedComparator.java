/*
 * Compares entry pairs by ids and modes, and includes every pair except one missing only on the
 * destination side.
 */
package app.backup.sync;

class SkipDeletedComparator
	implements EntryComparator
{
	public boolean hasChanged( final EntrySource aEntries )
	{
		return IDS_AND_MODES.hasChanged( aEntries );
	}


	public boolean alwaysIncluded( final EntrySource aEntries )
	{
		return aEntries.entry( 0 ).isMissing() || !aEntries.entry( 1 ).isMissing();
	}

}
