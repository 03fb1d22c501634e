/*
 * Reads and writes a rev-map file through one RandomAccessFile. Callers seek to a record index,
 * then read or write the revision before the object id, matching the record layout. Every
 * IOException is rethrown wrapped as a RepositoryException.
 */
package app.svn.branch;

import app.backup.sync.GitObjectId;
import app.process.errors.RepositoryException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;

/**
 * A rev-map file: fixed-size records of an 8-byte revision and a 20-byte object id, addressed by
 * record index.
 */
class RevisionFile {
    /**
     * 8 + 20 = 28 bytes per record, so record index 3 starts at byte 84.
     */
    private static final int RECORD_SIZE = 8 + Constants.OBJECT_ID_LENGTH;

    private final RandomAccessFile file;

    private RevisionFile(RandomAccessFile file) {
        this.file = file;
    }

    static RevisionFile openForWrite(File path) {
        // Parent directories are made first because RandomAccessFile in "rw" mode creates the file
        // but not its directories.
        FileUtils.mkdirs(path.getParentFile());
        return open(path, "rw");
    }

    static RevisionFile openForRead(File path) {
        return open(path, "r");
    }

    private static RevisionFile open(File path, String mode) {
        try {
            return new RevisionFile(new RandomAccessFile(path, mode));
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        }
    }

    long size() {
        try {
            // Integer division drops a trailing partial record: a 60-byte file counts as 2
            // records.
            return file.length() / RECORD_SIZE;
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        }
    }

    void seek(long index) {
        try {
            file.seek(index * RECORD_SIZE);
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        }
    }

    long readRevision() {
        try {
            // readLong reads the 8 bytes big-endian, as writeLong wrote them.
            return file.readLong();
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        }
    }

    GitObjectId readObjectId() {
        byte[] id = new byte[Constants.OBJECT_ID_LENGTH];
        try {
            // readFully throws EOFException when fewer than 20 bytes remain, which is wrapped like
            // any other IOException.
            file.readFully(id);
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        }
        return GitObjectId.of(ObjectId.fromRaw(id));
    }

    void writeRevision(long revision) {
        try {
            file.writeLong(revision);
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        }
    }

    void writeObjectId(GitObjectId id) {
        byte[] raw = new byte[Constants.OBJECT_ID_LENGTH];
        id.getObjectId().copyRawTo(raw, 0);
        try {
            file.write(raw);
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        }
    }

    void close() {
        FileUtils.closeQuietly(file);
    }
}
