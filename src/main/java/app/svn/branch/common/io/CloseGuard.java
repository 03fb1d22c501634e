package app.svn.branch.common.io;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects what a fetch opens and must close at its end, closing all of it at release.
 */
public class CloseGuard {
    /** A guard that collects nothing: what it is given is closed by its owner. */
    public static final CloseGuard EMPTY = new CloseGuard();

    private final List<Closeable> resources = new ArrayList<>();

    public void release() {
        for (Closeable resource : resources) {
            try {
                resource.close();
            } catch (IOException ignored) {
                // already released as far as the fetch is concerned
            }
        }
        resources.clear();
    }
}
