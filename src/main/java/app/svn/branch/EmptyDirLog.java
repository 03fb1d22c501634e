package app.svn.branch;

import app.process.errors.RepositoryException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The log of a branch's empty directories, which git cannot keep: one line per fetched revision
 * that changed them, the revision, then each empty directory, tab-separated.
 */
public final class EmptyDirLog {
    /** The empty directories at the revision: those of the last line at or before it. */
    public static Set read(File log, long revision) {
        Set<String> result = new TreeSet<>();
        if (!log.exists()) {
            return result;
        }
        try {
            List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
            for (String line : lines) {
                String[] fields = line.split("\t");
                if (fields[0].length() == 0 || Long.parseLong(fields[0]) > revision) {
                    continue;
                }
                result.clear();
                for (int i = 1; i < fields.length; i++) {
                    result.add(fields[i]);
                }
            }
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        }
        return result;
    }

    /** Appends the empty directories of a revision, when they differ from the last line's. */
    public static void write(File log, long revision, Set<String> dirs) {
        if (read(log, Long.MAX_VALUE).equals(dirs)) {
            return;
        }
        StringBuilder line = new StringBuilder(Long.toString(revision));
        for (String dir : new TreeSet<>(dirs)) {
            line.append('\t').append(dir);
        }
        try {
            log.getParentFile().mkdirs();
            Files.write(log.toPath(), Collections.singletonList(line), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        }
    }
}
