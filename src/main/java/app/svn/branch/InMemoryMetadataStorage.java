/*
 * Keeps metadata purely in memory: commitMetadata maps a commit id to its SvnId, and
 * revisionsByRef maps a ref name to a TreeMap of revision to commit id, which keeps revisions
 * sorted. Commit messages are written unchanged, so loadMetadata knows only commits recorded
 * through this object, and the uuid argument is ignored throughout.
 */
package app.svn.branch;

import app.backup.sync.GitObjectId;
import app.backup.sync.MetadataStore;
import app.backup.sync.RevisionMarker;
import app.backup.sync.RevisionRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jgit.lib.CommitBuilder;

public class InMemoryMetadataStorage implements MetadataStore {
	private Map commitMetadata = new HashMap();
	private Map revisionsByRef = new HashMap();
	private GitSvnBridge2 repository;

	public InMemoryMetadataStorage(GitSvnBridge2 repository) {
		this.repository = repository;
	}

	public SvnId loadMetadata(GitObjectId id) {
		return (SvnId) commitMetadata.get(id);
	}

	public GitObjectId createCommit(CommitBuilder commit, String message, SvnId identity) {
		commit.setMessage(message);
		GitObjectId id = repository.writeCommit(commit);

		// put returns any earlier identity for the id and that value goes to checkNull; the new
		// identity is already stored by then.
		Preconditions.checkNull(commitMetadata.put(id, identity));
		return id;
	}

	public void storeMetadata(GitObjectId id, SvnId identity) {
		Preconditions.checkNull(commitMetadata.put(id, identity));
	}

	/**
	 * Records the revision-to-commit mapping for refName rather than looking one up. A second
	 * call for the same revision replaces the id. uuid is not used.
	 */
	public RevisionMarker addMapping(String uuid, String refName, final long revNumber, final GitObjectId id) {
		if (!revisionsByRef.containsKey(refName)) {
			revisionsByRef.put(refName, new TreeMap());
		}
		((TreeMap) revisionsByRef.get(refName)).put(revNumber, id);
		return new RevisionMarker(refName, revNumber, id);
	}

	public List listMappings(String uuid, String refName, RevisionRange range) {
		TreeMap revisionMap = (TreeMap) revisionsByRef.get(refName);

		if (revisionMap == null) {
			// Unknown refs get an immutable empty list.
			return Collections.emptyList();
		}

		List result = new LinkedList();
		// Keys are copied in ascending order and reversed for reverse ranges; revisions outside
		// the range are skipped rather than ending the loop, which stops once the limit is
		// reached.
		List revs = new ArrayList(revisionMap.keySet());
		if (range.isReverse()) {
			Collections.reverse(revs);
		}

		for (Iterator i = revs.iterator(); i.hasNext();) {
			Long rev = (Long) i.next();
			if (!range.contains(rev.longValue())) {
				continue;
			}
			result.add(new RevisionMarker(refName, rev.longValue(), (GitObjectId) revisionMap.get(rev)));
			if (result.size() >= range.getLimit()) {
				break;
			}
		}
		return result;
	}

	public void deleteMapping(String uuid, String refName) {
		revisionsByRef.remove(refName);
	}

	/**
	 * The map is copied to toRef. The entry under fromRef is kept.
	 */
	public void renameMapping(String uuid, String fromRef, String toRef) {
		TreeMap treeMap = (TreeMap) revisionsByRef.get(fromRef);

		if (treeMap != null) {
			revisionsByRef.put(toRef, new TreeMap(treeMap));
		}
	}

	/**
	 * Returns the live map, so callers see and can change later entries.
	 */
	public Map getCommitMetadata() {
		return commitMetadata;
	}
}
