/*
 * Queries Subversion history in two ways. One finds revisions whose changes touch a branch layout.
 * The other finds the first revision where a URL's history and its repository root's history
 * disagree. findChangeRevision drains a HistoryQuery cursor, keeping the last entry in cursor
 * order that touches the layout, and reports copies out of the layout to an optional
 * RenameListener; containsChange only tests that result against -1. findRevisionForUrl logs the
 * session's current location and then the root over the same range, keeps the root revisions that
 * touch the target path, and merges the two ascending revision lists. findRevisionInRepository
 * wraps it for an SvnRemote and moves the session back to the remote URL afterwards.
 */
package app.backup.sync;

import app.svn.branch.BranchLayout;
import app.svn.branch.PathEntry;
import app.svn.branch.PathEntryMap;
import app.svn.branch.SvnRemote;
import app.svn.branch.PathUtils;
import app.svn.branch.LogRevision;
import app.svn.branch.SvnSessionCache;
import app.svn.branch.Preconditions;
import app.svn.branch.history.HistoryCursor;
import app.svn.branch.history.HistoryQuery;
import mailmap.PersonMapper;
import app.process.errors.RepositoryException;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNRevision;

public class RevisionSearch
{

    public static boolean containsChange( final SvnSessionCache sessionCache, final SvnLocation from,
        final long pegRevision, final long startRevision, final long endRevision, final SvnLocation base,
        final long limit, final long headRevision, final BranchLayout layout ) throws RepositoryException
    {
        // A null listener is passed, so no renames are reported; the result is true when at least
        // one history entry touches the layout.
        return findChangeRevision( sessionCache, from, pegRevision, startRevision, endRevision, base, limit, headRevision, layout,
            null ) != -1;
    }


    public static long findChangeRevision( final SvnSessionCache sessionCache, final SvnLocation from,
        final long pegRevision, final long startRevision, final long endRevision, final SvnLocation base,
        final long limit, final long headRevision, final BranchLayout layout,
        final RenameListener renameListener ) throws RepositoryException
    {
        // Stays -1 when no entry in the cursor touches the layout.
        long rev = -1;
        final HistoryQuery query;
        try
        {
            // The relative path runs from base to from. When base is null, it starts
            // at the repository root.
            query = new HistoryQuery( sessionCache, startRevision, endRevision,
                SvnLocationAtRevision.ofAt( from, pegRevision ), from, "fake-uuid",
                relativePathOf( sessionCache, base, from ), limit, headRevision,
                PersonMapper.DEFAULT_MAPPER );
        }
        catch ( final SVNException e )
        {
            // A failure while building the query is rethrown wrapped, before any history is read.
            throw RepositoryException.wrap( e );
        }
        final HistoryCursor cur = query.open();
        while ( cur.hasNext() )
        {
            final LogRevision entry = cur.next();
            if ( isChangeInLayout( entry, layout ) )
            {
                // Later matches overwrite earlier ones, so the result is the last matching entry
                // in cursor order.
                rev = entry.getRevision();
            }
            // Copies are reported for every entry, whether or not it touched the layout.
            reportChangedPaths( layout, entry, renameListener );
        }
        return rev;
    }


    /**
     * SneakyThrows lets the checked RepositoryException escape without being declared.
     */
    @SneakyThrows
    public static long findRevisionInRepository( final SvnRemote svnRemote, final long rev )
    {
        final SVNRepository remoteRepo = svnRemote.getRepository();
        try
        {
            // The remote's root URL is passed, so findRevisionForUrl does not ask the server for
            // the root, and rev serves as the head revision.
            return findRevisionForUrl( remoteRepo, svnRemote.getUrl().toSvnUrl(), rev,
                svnRemote.getRootUrl().toSvnUrl() );
        }
        finally
        {
            try
            {
                // findRevisionForUrl leaves the session at the repository root, so the finally
                // block restores the remote URL even when the search throws.
                remoteRepo.setLocation( svnRemote.getUrl().toSvnUrl(), false );
            }
            catch ( final SVNException e )
            {
                throw RepositoryException.wrap( e );
            }
        }
    }


    @SneakyThrows
    public static long findRevisionForUrl( final SVNRepository repo, final SVNURL target,
        final long headRev, final SVNURL rootUrl )
    {
        try
        {
            final SVNURL root;
            // A null rootUrl makes the session ask the server for the repository root.
            if ( rootUrl == null )
            {
                root = repo.getRepositoryRoot( true );
            }
            else
            {
                root = rootUrl;
            }
            // The root compared with itself has no diverging revision, so -1 is returned before
            // any log is read.
            if ( root.equals( target ) )
            {
                return -1;
            }
            // Relative to the root with no leading slash, for comparison with changed-path keys
            // after their slash is stripped below.
            final String relativeUrl = SVNPathUtil.getRelativePath( root.toDecodedString(),
                target.toDecodedString() );

            long head;
            // A negative or otherwise invalid headRev makes the latest revision the upper bound.
            if ( SVNRevision.isValidRevisionNumber( headRev ) )
            {
                head = headRev;
            }
            else
            {
                head = repo.getLatestRevision();
            }

            // Logs the session's current location from revision 0 upward, so the entries come
            // oldest first.
            Collection locationEntries = repo.log( new String[] { "" }, null, 0L, head, true,
                true );
            // The oldest entry bounds the root log below. An empty log makes next() throw
            // NoSuchElementException.
            final SVNLogEntry firstLocationEntry = (SVNLogEntry) locationEntries.iterator().next();
            // From here on the session points at the root, which is why the caller above resets
            // it.
            repo.setLocation( root, false );

            final Collection rootEntries = repo.log( new String[] { "" }, null,
                firstLocationEntry.getRevision(), head, true, true );

            final Collection targetEntries = new ArrayList( locationEntries.size() );
            for ( Iterator i = rootEntries.iterator(); i.hasNext(); )
            {
                final SVNLogEntry logEntry = (SVNLogEntry) i.next();
                final Map entries = logEntry.getChangedPaths();
                // Revisions with no changed paths can neither match nor clear the target list.
                if ( entries.size() == 0 )
                {
                    continue;
                }

                for ( Iterator entriesIter = entries.entrySet().iterator(); entriesIter.hasNext(); )
                {
                    final Map.Entry entryEntry = (Map.Entry) entriesIter.next();
                    String path = (String) entryEntry.getKey();
                    final SVNLogEntryPath logEntryPath = (SVNLogEntryPath) entryEntry.getValue();

                    // Changed-path keys are repository-absolute, such as "/trunk/a", and become
                    // "trunk/a" for the comparisons.
                    if ( path.startsWith( "/" ) )
                    {
                        path = path.substring( "/".length() );
                    }
                    // At most one entry is added per revision, because every branch below that adds
                    // ends the path loop.
                    if ( path.equals( relativeUrl ) )
                    {
                        targetEntries.add( logEntry );
                        // One matching path is enough to keep the whole revision.
                        break;
                    }
                    else if ( PathUtils.isNested( relativeUrl, path, true ) )
                    {
                        // A copy shows up as an add, replace or modify with a copy source, and
                        // counts as a change of the target.
                        if ( ( logEntryPath.getType() == SVNLogEntryPath.TYPE_ADDED ||
                            logEntryPath.getType() == SVNLogEntryPath.TYPE_REPLACED ||
                            logEntryPath.getType() == SVNLogEntryPath.TYPE_MODIFIED )
                            && logEntryPath.getCopyPath() != null )
                        {
                            // this revision may have this relative url
                            // copied from another revision
                            targetEntries.add( logEntry );
                            break;
                        }
                        else if ( logEntryPath.getType() == SVNLogEntryPath.TYPE_DELETED )
                        {
                            // was deleted -> remove all items found (if any)
                            targetEntries.clear();
                        }
                        // Any other change type of a parent adds nothing; the scan goes on, since
                        // the target itself may come later in this revision's paths.
                    }
                    else if ( PathUtils.isNested( path, relativeUrl, true ) )
                    {
                        // isNested is checked in both argument orders, so a path related to the
                        // target in the other direction also keeps the revision.
                        targetEntries.add( logEntry );
                        break;
                    }
                }
            }

            // Location revisions with no changed paths are dropped, matching the skip applied to
            // the root log above.
            final Collection changedLocationEntries = new ArrayList();
            for ( Iterator i = locationEntries.iterator(); i.hasNext(); )
            {
                final SVNLogEntry entry = (SVNLogEntry) i.next();
                final Map entries = entry.getChangedPaths();
                if ( entries.size() != 0 )
                {
                    changedLocationEntries.add( entry );
                }
            }
            locationEntries = changedLocationEntries;

            final Iterator locationRevsIter = locationEntries.iterator();
            final Iterator targetRevsIter = targetEntries.iterator();
            boolean advanceLocation = true;
            boolean advanceTarget = true;
            boolean locationFetched = false;
            boolean targetFetched = false;
            SVNLogEntry locationEntry = null;
            SVNLogEntry targetEntry = null;
            // The merge relies on both lists being in ascending revision order, as the logs above
            // return them.
            long locationRev, targetRev, min;

            // walks both histories in parallel and stops at the first revision
            // that is present in only one of them
            do
            {
                if ( advanceLocation )
                {
                    locationFetched = locationRevsIter.hasNext();
                    if ( locationFetched )
                    {
                        locationEntry = (SVNLogEntry) locationRevsIter.next();
                    }
                }
                if ( advanceTarget )
                {
                    targetFetched = targetRevsIter.hasNext();
                    if ( targetFetched )
                    {
                        targetEntry = (SVNLogEntry) targetRevsIter.next();
                    }
                }
                // Both histories ran out in step with no mismatch, so no diverging revision
                // exists.
                if ( !locationFetched && !targetFetched )
                {
                    return -1;
                }
                if ( locationFetched )
                {
                    locationRev = locationEntry.getRevision();
                }
                else
                {
                    // An exhausted list reports -1, so the other list's revision is taken as the
                    // minimum.
                    locationRev = -1;
                }
                if ( targetFetched )
                {
                    targetRev = targetEntry.getRevision();
                }
                else
                {
                    targetRev = -1;
                }
                if ( locationRev == -1 )
                {
                    min = targetRev;
                }
                else if ( targetRev == -1 )
                {
                    min = locationRev;
                }
                else
                {
                    min = Math.min( locationRev, targetRev );
                }
                // Equal revisions advance both lists. Otherwise only the list holding the smaller
                // revision advances.
                advanceLocation = min == locationRev;
                advanceTarget = min == targetRev;
                // The location has a revision the target list lacks. For example, location 5, 7
                // against target 5, 8 returns 7.
                if ( advanceLocation && !advanceTarget )
                {
                    return min;
                }
            }
            while ( advanceLocation || !advanceTarget );
            // The loop ends when only the target advanced, meaning the target has a revision the
            // location lacks. For example, location 5, 8, 12 against target 5, 8, 10 returns 10.
            return min;
        }
        catch ( final SVNException e )
        {
            throw RepositoryException.wrap( e );
        }
    }


    @SneakyThrows
    private static String relativePathOf( final SvnSessionCache sessionCache, final SvnLocation base,
        final SvnLocation target )
    {
        // A session for the target is opened even when base is given, though it is used only to
        // read the root.
        final SVNRepository repository = sessionCache.openRepository( target, true );
        final SvnLocation location = base != null ? base : fetchRoot( repository );
        return relativePathBetween( location, target );
    }


    @SneakyThrows
    private static SvnLocation fetchRoot( final SVNRepository repository )
    {
        try
        {
            return SvnLocation.fromUrl( repository.getRepositoryRoot( true ) );
        }
        catch ( final SVNException e )
        {
            throw RepositoryException.wrap( e );
        }
    }


    private static String relativePathBetween( final SvnLocation base, final SvnLocation target )
    {
        // Both paths are taken as they stand, so the result is the part of target's path below
        // base's path.
        return SVNPathUtil.getRelativePath( base.getPath(), target.getPath() );
    }


    /**
     * True when any changed path has a nearest layout pattern, or when PathUtils.isNested accepts
     * a pattern path with it. The first hit ends the scan.
     */
    public static boolean isChangeInLayout( final LogRevision entry,
        final BranchLayout layout )
    {
        for ( final String path : entry.getChangedEntries().keys() )
        {
            Preconditions.log().debug( "Checking path \"" + path + "\" for changes within layout" );
            // A path with a nearest pattern counts at once, before the loop over all patterns
            // runs.
            final BranchPattern nearest = layout.findNearestPattern( path );
            if ( nearest != null )
            {

                Preconditions.log().debug( "It is inside the layout" );
                return true;
            }
            Preconditions.log().debug( "It is not inside the layout" );

            // Every pattern is tried for one path before the next path is checked.
            for ( final BranchPattern cur : (List<BranchPattern>) layout.getAllPatterns() )
            {
                Preconditions.log().debug(
                    "Checking path \"" + path + "\" for changes related to " + cur );
                if ( PathUtils.isNested( cur.getPath(), path, true ) )
                {
                    Preconditions.log().debug( "The changes are related" );
                    return true;
                }
                Preconditions.log().debug( "The changes are unrelated" );
            }
        }
        return false;
    }


    /**
     * Reports each changed path whose copy source matches a layout pattern while the path itself
     * matches none, a copy out of the layout. Both the new and the source revision are passed.
     * Without a listener nothing is read.
     */
    protected static void reportChangedPaths( final BranchLayout layout,
        final LogRevision entry, final RenameListener renameListener )
    {
        if ( renameListener == null )
        {
            return;
        }
        final PathEntryMap changedPaths = entry.getChangedEntries();
        for ( final String path : changedPaths.keys() )
        {
            final PathEntry desc = changedPaths.get( path );
            final String copyFromPath = desc.getCopyFrom();
            // findPatternForPath is used here, whereas isChangeInLayout uses findNearestPattern,
            // so the two can classify a path differently.
            if ( copyFromPath != null && layout.findPatternForPath( copyFromPath ) != null &&
                layout.findPatternForPath( path ) == null )
            {
                renameListener.onRename( path, entry.getRevision(), copyFromPath,
                    desc.getCopyRevision() );
            }
        }
    }

}
