package app.backup.sync;

import app.svn.branch.SvnId;

import java.util.List;

import org.eclipse.jgit.lib.CommitBuilder;

/**
 * Svn metadata of a mirror: the svn location and revision of each fetched commit, and per ref and
 * repository uuid ("server") the mapping of svn revisions to commits.
 */
public interface MetadataStore {
    SvnId loadMetadata(GitObjectId id);

    GitObjectId createCommit(CommitBuilder commit, String message, SvnId identity);

    void storeMetadata(GitObjectId id, SvnId identity);

    /** Records that revNumber of ref maps to id. */
    RevisionMarker addMapping(String server, String ref, long revNumber, GitObjectId id);

    /** The recorded mappings of ref within range, in range order. */
    List listMappings(String server, String ref, RevisionRange range);

    void deleteMapping(String server, String ref);
}
