package app.svn.branch;

import app.process.errors.RepositoryException;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers; an I/O failure is thrown as a RepositoryException.
 */
public final class FileUtils {
    /** Closes a stream, ignoring null and any failure. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing to do: the stream is done with either way
        }
    }

    /** Copies a file over the target, creating the target's directory. */
    public static void copyFile(File source, File target) {
        try {
            mkdirs(target.getAbsoluteFile().getParentFile());
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        }
    }

    /** Reads a stream to its end and returns the number of bytes read. */
    public static long countBytes(InputStream stream) {
        byte[] buffer = new byte[8192];
        long count = 0;
        try {
            for (int n; (n = stream.read(buffer)) != -1;) {
                count += n;
            }
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        }
        return count;
    }

    /** Creates a directory and its missing parents. */
    public static void mkdirs(File dir) {
        try {
            Files.createDirectories(dir.toPath());
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        }
    }

    /** Creates an empty file unless it exists. */
    public static void createFile(File file) {
        try {
            file.createNewFile();
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        }
    }

    /** Deletes a file or an empty directory; a missing one is fine. */
    public static void deleteFile(File file) {
        try {
            Files.deleteIfExists(file.toPath());
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        }
    }

    /** The entries of a directory; none when it is not a readable directory. */
    public static File[] listFiles(File dir) {
        File[] files = dir.listFiles();
        return files == null ? new File[0] : files;
    }

    /** Moves a file over the target. */
    public static void move(File source, File target) {
        try {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        }
    }

    public static InputStream openFileStream(File file) {
        try {
            return Files.newInputStream(file.toPath());
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        }
    }

    public static byte[] readBytes(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        }
    }

    /** Writes the bytes as the whole content of the file. */
    public static void writeBytes(File file, byte[] content) {
        try {
            Files.write(file.toPath(), content);
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        }
    }
}
