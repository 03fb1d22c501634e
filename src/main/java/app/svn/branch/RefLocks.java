/*
 * Locks, updates and deletes git refs directly on disk. A lock is the ref's file path plus
 * ".lock", made with createNewFile, so it succeeds only when no such file exists yet, and
 * releasing it is a delete. lockAll takes the packed-refs lock first and then each ref, undoing
 * its own locks on any refusal; updateRef and deleteRef write or remove the loose ref file, and
 * deleteRef also drops the ref's line from packed-refs. File paths come from the repository
 * layout.
 */
package app.svn.branch;

import app.backup.sync.GitObjectId;
import app.backup.sync.RefEntry;
import app.backup.sync.RefName;
import app.process.errors.RepositoryException;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.jgit.lib.RefUpdate;

public class RefLocks {
	/**
	 * On success the caller holds the packed-refs lock and every ref's lock and releases them with
	 * unlockAll on the same set; on refusal only refs in locked are released, so the lock file
	 * that caused the refusal stays.
	 */
	public static boolean lockAll(GitSvnBridge2 repository, Set refs) throws RepositoryException {
		if (!lockPackedRefs(repository)) {
			return false;
		}

		Set locked = new HashSet();
		for (Iterator iterator = refs.iterator(); iterator.hasNext();) {
			RefName sourceRef = (RefName) iterator.next();

			boolean isLocked;
			try {
				isLocked = lockRef(repository, sourceRef);
			} catch (RepositoryException e) {
				// A ref without a lock file location releases what this call holds, as a refusal does.
				unlockAll(repository, locked);
				throw e;
			}
			if (!isLocked) {
				unlockAll(repository, locked);
				return false;
			}
			locked.add(sourceRef);
		}
		return true;
	}

	public static void unlockAll(GitSvnBridge2 repository, Set refs) throws RepositoryException {
		for (Iterator iterator = refs.iterator(); iterator.hasNext();) {
			RefName ref = (RefName) iterator.next();

			unlockRef(repository, ref);
		}
		// The packed-refs lock goes last, after every ref lock is gone.
		unlockPackedRefs(repository);
	}

	public static boolean lockPackedRefs(GitSvnBridge2 repository) throws RepositoryException {
		File lockFile = packedRefsLockFile(repository);

		return createLockFile(lockFile);
	}

	public static void unlockPackedRefs(GitSvnBridge2 repository) {
		File lockFile = packedRefsLockFile(repository);

		// The result of delete is ignored, so a missing lock is no error.
		lockFile.delete();
	}

	public static boolean lockRef(GitSvnBridge2 repository, RefName refName) throws RepositoryException {
		File lockFile = refLockFile(repository, refName);

		if (lockFile == null) {
			throw new RepositoryException("Unable to lock reference " + refName);
		}
		return createLockFile(lockFile);
	}

	public static void unlockRef(GitSvnBridge2 repository, RefName refName) throws RepositoryException {
		File lockFile = refLockFile(repository, refName);

		if (lockFile == null) {
			throw new RepositoryException("Unable to unlock reference " + refName);
		}
		lockFile.delete();
	}

	public static RefUpdate.Result updateRef(GitSvnBridge2 repository, RefName refName, GitObjectId objectId) throws RepositoryException {
		File refFile = refFile(repository, refName);

		if (refFile == null) {
			throw new RepositoryException("Unable to update reference " + refName);
		}

		FileUtils.mkdirs(refFile.getParentFile());
		FileUtils.writeBytes(refFile, objectId.toString().getBytes());
		// The ref file is overwritten whatever it held, and FORCED is returned in every case.
		return RefUpdate.Result.FORCED;
	}

	public static RefUpdate.Result deleteRef(GitSvnBridge2 repository, RefName refName) throws RepositoryException {
		File refFile = refFile(repository, refName);

		if (refFile == null) {
			throw new RepositoryException("Unable to delete reference " + refName);
		}

		// A ref can exist as a loose file, a packed-refs line or both, so both are removed.
		FileUtils.deleteFile(refFile);
		removeFromPackedRefs(repository, refName);
		return RefUpdate.Result.FORCED;
	}

	private static File refFile(GitSvnBridge2 repository, RefName refName) {
		return repository.getLayout().refFile(refName);
	}

	private static File packedRefsFile(GitSvnBridge2 repository) {
		return repository.getLayout().packedRefsFile();
	}

	private static File lockFileOf(File refFile) {
		return new File(refFile.getAbsolutePath() + ".lock");
	}

	private static File refLockFile(GitSvnBridge2 repository, RefName refName) {
		File refFile = refFile(repository, refName);

		if (refFile == null) {
			return null;
		}
		return lockFileOf(refFile);
	}

	private static File packedRefsLockFile(GitSvnBridge2 repository) {
		return lockFileOf(packedRefsFile(repository));
	}

	private static boolean createLockFile(File lockFile) throws RepositoryException {
		// Missing parent directories would make createNewFile fail, so they are made first;
		// createNewFile then returns false if the lock already exists.
		FileUtils.mkdirs(lockFile.getParentFile());
		try {
			return lockFile.createNewFile();
		} catch (IOException ex) {
			throw RepositoryException.wrap(ex);
		}
	}

	private static void removeFromPackedRefs(GitSvnBridge2 repository, RefName refName) {
		RefEntry ref = refName.getRefName();
		File packedRefFile = packedRefsFile(repository);
		if (!packedRefFile.isFile()) {
			return;
		}
		String newContent = withoutRef(ref, (new String(FileUtils.readBytes(packedRefFile))));

		// null means the ref was not listed, and the file is then left untouched.
		if (newContent == null) {
			return;
		}
		FileUtils.writeBytes(packedRefFile, newContent.getBytes());
	}

	/**
	 * Packed-refs lines are "<40-char id> <ref name>", optionally followed by a "^<id>" peeled
	 * line; the matching line and a peeled line directly after it are dropped, and every kept line
	 * is written back with a newline.
	 */
	private static String withoutRef(RefEntry entry, String content) {
		String[] lines = content.split("\n");
		boolean found = false;
		StringBuilder result = new StringBuilder();

		boolean peeledLine = false;
		for (String line : lines) {
			if (isRefLine(line, entry)) {
				found = true;
				peeledLine = true;
			} else if (peeledLine && line.startsWith("^")) {
				// The peeled id of the removed tag goes with it.
				peeledLine = false;
			} else {
				peeledLine = false;
				result.append(line).append('\n');
			}
		}

		if (!found) {
			return null;
		}
		return result.toString();
	}

	private static boolean isRefLine(String line, RefEntry entry) {
		if (line.startsWith("#")) {
			return false;
		}

		int sha1Length = 40;
		int skipFirstSpace = 1;
		int minimalLength = sha1Length + skipFirstSpace;

		// A line must be longer than the 40-character id plus its space; a "^" peeled line is
		// exactly 41 characters and so never matches.
		if (line.length() <= minimalLength) {
			return false;
		}

		String refName = line.substring(minimalLength);

		return refName.trim().equals(entry.getName());
	}
}
