package app.svn.branch;

import app.process.errors.RepositoryException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Content written in memory up to 1 MiB; the bytes beyond that go to a temporary file.
 * FileBackedInputStream reads it back: buffer first, then file. finish() drops the file.
 */
class ContentBuffer extends OutputStream {
	private static final int MEMORY_LIMIT = 1 << 20;

	byte[] buffer = new byte[8192];
	File file;
	long length;
	private OutputStream fileOut;

	public void write(int b) throws IOException {
		write(new byte[] {(byte) b}, 0, 1);
	}

	public void write(byte[] data, int offset, int count) throws IOException {
		final int inMemory = (int) Math.min(count, MEMORY_LIMIT - Math.min(length, MEMORY_LIMIT));
		if (inMemory > 0) {
			if (length + inMemory > buffer.length) {
				buffer = Arrays.copyOf(buffer, (int) Math.min(MEMORY_LIMIT, Math.max(2L * buffer.length, length + inMemory)));
			}
			System.arraycopy(data, offset, buffer, (int) length, inMemory);
		}
		if (count > inMemory) {
			if (fileOut == null) {
				file = File.createTempFile("content", ".tmp");
				fileOut = new BufferedOutputStream(new FileOutputStream(file));
			}
			fileOut.write(data, offset + inMemory, count - inMemory);
		}
		length += count;
	}

	/**
	 * Flushes the file part, so a reader sees every byte written.
	 */
	public void close() throws IOException {
		if (fileOut != null) fileOut.flush();
	}

	boolean isInMemory() {
		return file == null;
	}

	/**
	 * Closes and deletes the file part.
	 */
	void finish() throws RepositoryException {
		try {
			if (fileOut != null) fileOut.close();
		} catch (IOException e) {
			throw RepositoryException.wrap(e);
		}
		if (file != null && file.exists() && !file.delete()) {
			throw new RepositoryException("Cannot delete " + file);
		}
	}
}
