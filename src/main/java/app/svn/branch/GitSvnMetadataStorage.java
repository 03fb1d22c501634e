/*
 * Keeps Subversion identities for git commits in two places: inside each commit's message, written
 * and parsed through MetadataFormatter, and in one mapping file per repository uuid and ref
 * holding revision-to-commit records by index in ascending revision order. addMapping keeps that
 * order by searching and shifting records, and listMappings walks it forward or backward from a
 * binary-searched start. loadMetadata accepts a parsed message only when the mapping file maps its
 * revision to the same commit.
 */
package app.svn.branch;

import app.backup.sync.GitObjectId;
import app.backup.sync.MetadataStore;
import app.backup.sync.RangeMode;
import app.backup.sync.RefEntry;
import app.backup.sync.RefName;
import app.backup.sync.RevisionMarker;
import app.backup.sync.RevisionRange;
import app.process.errors.MetadataException;
import app.process.errors.RepositoryException;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.CommitBuilder;

public class GitSvnMetadataStorage implements MetadataStore {
	private GitSvnBridge2 repository;

	public GitSvnMetadataStorage(GitSvnBridge2 repository) {
		setRepository(repository);
	}

	/**
	 * Yields null for a null repository or id, an unparsable message, or metadata that the mapping
	 * file does not confirm for this exact commit.
	 */
	public SvnId loadMetadata(GitObjectId id) {
		if (repository == null || id == null) {
			return null;
		}

		String message = getRepository().parseCommit(id).getFullMessage();
		SvnId svnId = null;
		if (message != null) {
			try {
				svnId = MetadataFormatter.FORMATTER.parseMetadata(message);
			} catch (MetadataException e) {
				svnId = null;
			}
		}

		if (svnId == null) {
			return null;
		}

		if (!isRevisionMatching(svnId, id)) {
			return null;
		}
		return svnId;
	}

	public GitObjectId createCommit(CommitBuilder commit, String message, SvnId identity) {
		commit.setMessage(MetadataFormatter.FORMATTER.formatMetadata(message, identity));
		return getRepository().writeCommit(commit);
	}

	public void storeMetadata(GitObjectId id, SvnId identity) {
		Preconditions.fail("GsGitSvnMetadataStorage should never be used in fetchback-less mode");
	}

	public RevisionMarker addMapping(String uuid, String refName, long revNumber, GitObjectId id) {
		RevisionFile f = RevisionFile.openForWrite(revisionFile(uuid, refName));

		try {
			long lastRevision = readLastRevision(f);
			// Default position is one past the last record, an append; an empty file gives -1 from
			// readLastRevision and takes this path.
			long offset = f.size();
			// A revision newer than the last record is appended at index size. A recorded revision
			// is overwritten in place; any other goes in before the next higher record, which moves
			// up one index together with the records after it.
			if (lastRevision >= 0 && lastRevision >= revNumber) {
				// With records 10, 20, 30, revNumber 25 gives index 2 (the next higher record) and
				// revNumber 20 gives index 1, where the record is overwritten.
				offset = binarySearch(f, revNumber, 0, f.size() - 1, false);
				f.seek(offset);
				if (f.readRevision() != revNumber) {
					// Copies run from the last record downward so each record is moved before the
					// one below lands on its slot; for 25 above, 30 goes from index 2 to 3.
					for (long index = f.size() - 1; index >= offset; index--) {
						f.seek(index);
						long rev = f.readRevision();
						GitObjectId recordId = f.readObjectId();
						// The read left the file at index + 1.
						f.writeRevision(rev);
						f.writeObjectId(recordId);
					}
				}
			}
			f.seek(offset);
			f.writeRevision(revNumber);
			f.writeObjectId(id);
		} finally {
			f.close();
		}
		return new RevisionMarker(refName, revNumber, id);
	}

	public List listMappings(String uuid, String refName, RevisionRange range) {
		List result = new LinkedList();
		File file = revisionFile(uuid, refName);

		if (!file.exists()) {
			return result;
		}

		RevisionFile f = RevisionFile.openForRead(file);
		try {
			long size = f.size();
			if (size == 0) {
				return result;
			}

			// Long.MAX_VALUE means the last recorded revision; an EXCLUDING range moves the start
			// one step in the direction of travel, so forward 10 becomes 11 and reverse 10 becomes
			// 9.
			long startRevision = range.getStart();
			if (startRevision == Long.MAX_VALUE) {
				startRevision = readLastRevision(f);
			} else {
				if (range.getMode() == RangeMode.EXCLUDING) {
					if (range.isReverse()) {
						--startRevision;
					} else {
						++startRevision;
					}
				}
			}

			long endRevision = range.getEnd();
			if (endRevision == Long.MAX_VALUE) {
				endRevision = readLastRevision(f);
			} else {
				if (range.getMode() == RangeMode.EXCLUDING) {
					if (range.isReverse()) {
						++endRevision;
					} else {
						--endRevision;
					}
				}
			}

			// Forward ranges start at the first record at or above the start revision, reverse
			// ones at the last record at or below it; with records 10, 20, 30 and start 25 that is
			// index 2 forward or 1 reverse, and a start past either end gives -1 or size, which
			// returns nothing.
			long offset = binarySearch(f, startRevision, 0, size - 1, range.isReverse());

			if (offset < 0 || offset >= size) {
				return result;
			}
			f.seek(offset);

			long limit = range.getLimit();
			// Stops at the limit, at the first record range.contains rejects, or at either end of
			// the file.
			while (result.size() < limit) {
				long rev = f.readRevision();
				GitObjectId id = f.readObjectId();

				if (!range.contains(rev)) {
					break;
				}
				result.add(new RevisionMarker(refName, rev, id));

				if (range.isReverse()) {
					if (offset - 1 < 0) {
						break;
					}
					f.seek(offset - 1);
					offset--;
				} else {
					if (offset + 1 >= size) {
						break;
					}
					// Forward steps need no seek because each read leaves the file at the next
					// record.
					offset++;
				}
			}

		} finally {
			f.close();
		}
		return result;
	}

	public void deleteMapping(String uuid, String refName) {
		FileUtils.deleteFile(revisionFile(uuid, refName));
	}

	public void renameMapping(String uuid, String fromRef, String toRef) {
		File revisionFile = revisionFile(uuid, fromRef);
		if (revisionFile.isFile()) {
			File toFile = revisionFile(uuid, toRef);
			FileUtils.mkdirs(toFile.getParentFile());
			FileUtils.move(revisionFile, toFile);
		}
	}

	protected GitSvnBridge2 getRepository() {
		return repository;
	}

	private void setRepository(GitSvnBridge2 repository) {
		this.repository = repository;
	}

	private String toSvnRefKey(String shortGitRefName) {
		RefName refName = RefName.of(shortGitRefName);
		RefEntry refEntry = refName.getRefName();

		return refEntry.getName();
	}

	private boolean isRevisionMatching(SvnId metadata, GitObjectId commitId) {
		// False when no remote entry covers the metadata or no record exists for its revision; the
		// range covers only that revision, with a limit of 1.
		RemoteEntry remoteBranch = repository.findEntryFor(metadata);

		if (remoteBranch == null) {
			return false;
		}

		RefName localRef = remoteBranch.getPattern().getRefName();

		long revNumber = metadata.getRevision();
		RevisionRange revRange =
				new RevisionRange(revNumber, RangeMode.INCLUDING, revNumber, RangeMode.INCLUDING, 1);

		// The metadata's local path is the repository uuid.
		List revisions = listMappings(metadata.getRepositoryUuid(), localRef.getName(), revRange);
		if (revisions.size() == 0) {
			return false;
		}

		RevisionMarker marker = (RevisionMarker) revisions.get(0);
		return marker.getRevision() == revNumber && marker.getObjectId().equals(commitId);
	}

	/**
	 * Records are kept ascending, so the last one holds the highest revision; -1 marks an empty
	 * file.
	 */
	private long readLastRevision(RevisionFile f) {
		if (f.size() > 0) {
			f.seek(f.size() - 1);
			return f.readRevision();
		} else {
			return -1;
		}
	}

	// Returns the record index of searchKey, or the neighbouring index on the requested side when absent.
	private long binarySearch(RevisionFile f, long searchKey, long imin, long imax, boolean leftBias) {
		while (imax >= imin) {
			long offset = imin + (imax - imin) / 2;
			f.seek(offset);
			long revID = f.readRevision();
			if (revID == searchKey) {
				return offset;
			}

			if (revID < searchKey) {
				imin = offset + 1;
			} else {
				imax = offset - 1;
			}
		}
		// Example: keys 10, 20, 30 and searchKey 25 end with imin 2 and imax 1, so left bias gives
		// 20's index and otherwise 30's; a key below all gives -1 or 0, one above all gives size -
		// 1 or size.
		return leftBias ? imax : imin;
	}

	/**
	 * A null uuid selects the location keyed by the ref name alone.
	 */
	private File revisionFile(String uuid, String refName) {
		AdminFileLocator locator = getRepository().getLayout();
		refName = toSvnRefKey(refName);
		File file;

		if (uuid != null) {
			file = locator.locate(refName, uuid);
		} else {
			file = locator.locate(refName, null);
		}
		requireFile(file, refName);
		return Preconditions.checkNotNull(file);
	}

	/**
	 * SneakyThrows lets the checked RepositoryException escape without a throws clause.
	 */
	@SneakyThrows
	private void requireFile(File file, String refName) {
		if (file == null) {
			throw new RepositoryException("Unable to access to revision-commit matching file for ref \"" + refName + "\"");
		}
	}
}
