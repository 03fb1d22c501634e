package app.svn.branch;

import app.process.errors.RepositoryException;

import java.io.File;

/**
 * Content held in memory, with the bytes beyond that in a temporary file.
 * FileBackedInputStream reads it back: buffer first, then file. finish() drops the file.
 */
class ContentBuffer {
	byte[] buffer = new byte[8192];
	File file;
	long length;

	boolean isInMemory() {
		return file == null;
	}

	/**
	 * Deletes the file part.
	 */
	void finish() throws RepositoryException {
		if (file != null && file.exists() && !file.delete()) {
			throw new RepositoryException("Cannot delete " + file);
		}
	}
}
