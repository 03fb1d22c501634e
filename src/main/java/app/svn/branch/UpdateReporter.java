package app.svn.branch;

import java.util.Map;
import java.util.TreeMap;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.ISVNReporter;
import org.tmatesoft.svn.core.io.ISVNReporterBaton;

/**
 * Records what the mirror holds of each path, then reports it to the server for an update. A path
 * set again replaces its earlier record; the root comes first.
 */
public class UpdateReporter implements ISVNReporterBaton {
    private final Map<String, Object[]> paths = new TreeMap<>();

    public void setPath(String path, long revision, boolean startEmpty, SVNDepth depth) {
        paths.put(path, new Object[] {revision, startEmpty, depth});
    }

    public void setPath(String path, long revision) {
        setPath(path, revision, false, SVNDepth.INFINITY);
    }

    public void setDeletedPath(String path) {
        paths.put(path, null);
    }

    public void reset() {
        paths.clear();
    }

    /** Logs the report about to be made. */
    public void finishReport(SvnLogger log) {
        for (Map.Entry<String, Object[]> e : paths.entrySet()) {
            Object[] state = e.getValue();
            log.trace(state == null ? "report: delete " + e.getKey()
                : "report: " + e.getKey() + "@" + state[0] + (Boolean.TRUE.equals(state[1]) ? " (empty)" : "") + " " + state[2]);
        }
    }

    @Override
    public void report(ISVNReporter reporter) throws SVNException {
        for (Map.Entry<String, Object[]> e : paths.entrySet()) {
            Object[] state = e.getValue();
            if (state == null) {
                reporter.deletePath(e.getKey());
            } else {
                reporter.setPath(e.getKey(), null, (Long) state[0], (SVNDepth) state[2], (Boolean) state[1]);
            }
        }
        reporter.finishReport();
    }
}
