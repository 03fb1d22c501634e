/*
 * Wraps a delegate editor and writes one trace line per call to the logger before forwarding, so a
 * call that fails in the delegate has still been logged. Return values such as the commit info and
 * delta streams come back from the delegate unchanged. Branch-level calls are logged under their
 * own labels: addEntry as addBranch, openEntry as openBranch, finishRoot as closeBranch and
 * finishEntry as deleteBranch. Each line is built by formatArgs from the label followed by the
 * call's arguments.
 */
package app.svn.edit;

import app.backup.sync.BranchPattern;
import lombok.SneakyThrows;
import app.svn.branch.SvnLogger;

import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * Editor that logs each callback (except endEntry) to an SvnLogger before
 * delegating to the wrapped editor.
 */
public class TracingEditor implements EditCallbacks {
    /**
     * Receives one formatted line per traced callback.
     */
    final SvnLogger logger;
    /**
     * Receives every call after it is logged.
     */
    final EditCallbacks delegate;

    public TracingEditor(EditCallbacks delegate, SvnLogger logger) {
        this.logger = logger;
        this.delegate = delegate;
    }

    @SneakyThrows
    @Override
    public void addEntry(BranchPattern entry, String path, long rev) {
        logCall("addBranch", entry, path, rev);
        delegate.addEntry(entry, path, rev);
    }

    @SneakyThrows
    @Override
    public void openEntry(BranchPattern entry, long rev) {
        logCall("openBranch", entry, rev);
        delegate.openEntry(entry, rev);
    }

    @SneakyThrows
    @Override
    public void finishRoot() {
        logCall("closeBranch");
        delegate.finishRoot();
    }

    @SneakyThrows
    @Override
    public void finishEntry(BranchPattern entry) {
        // Logs only the label; the entry itself is not written.
        logCall("deleteBranch");
        delegate.finishEntry(entry);
    }

    @SneakyThrows
    @Override
    public void targetRevision(long revision) {
        logCall("targetRevision", revision);
        delegate.targetRevision(revision);
    }

    @SneakyThrows
    @Override
    public void openRoot(long revision) {
        logCall("openRoot", revision);
        delegate.openRoot(revision);
    }

    @SneakyThrows
    @Override
    public void deleteEntry(String path, long revision) {
        logCall("deleteEntry", path, revision);
        delegate.deleteEntry(path, revision);
    }

    @SneakyThrows
    @Override
    public void absentDir(String path) {
        logCall("absentDir", path);
        delegate.absentDir(path);
    }

    @SneakyThrows
    @Override
    public void absentFile(String path) {
        logCall("absentFile", path);
        delegate.absentFile(path);
    }

    @SneakyThrows
    @Override
    public void addDir(String path, String copyFromPath, long copyFromRevision) {
        logCall("addDir", path, copyFromPath, copyFromRevision);
        delegate.addDir(path, copyFromPath, copyFromRevision);
    }

    @SneakyThrows
    @Override
    public void openDir(String path, long baseRevision) {
        logCall("openDir", path, baseRevision);
        delegate.openDir(path, baseRevision);
    }

    @SneakyThrows
    @Override
    public void changeDirProperty(String name, SVNPropertyValue value) {
        // The property value goes into the line through its toString.
        logCall("changeDirProperty", name, value);
        delegate.changeDirProperty(name, value);
    }

    @SneakyThrows
    @Override
    public void closeDir() {
        logCall("closeDir");
        delegate.closeDir();
    }

    @SneakyThrows
    @Override
    public void addFile(String path, String copyFromPath, long copyFromRevision) {
        logCall("addFile", path, copyFromPath, copyFromRevision);
        delegate.addFile(path, copyFromPath, copyFromRevision);
    }

    @SneakyThrows
    @Override
    public void openFile(String path, long baseRevision) {
        logCall("openFile", path, baseRevision);
        delegate.openFile(path, baseRevision);
    }

    @SneakyThrows
    @Override
    public void changeFileProperty(String path, String name, SVNPropertyValue value) {
        logCall("changeFileProperty", path, name, value);
        delegate.changeFileProperty(path, name, value);
    }

    @SneakyThrows
    @Override
    public void closeFile(String path, String textChecksum) {
        logCall("closeFile", path, textChecksum);
        delegate.closeFile(path, textChecksum);
    }

    @SneakyThrows
    @Override
    public SVNCommitInfo closeEdit() {
        logCall("closeEdit");
        return delegate.closeEdit();
    }

    @SneakyThrows
    @Override
    public void abortEdit() {
        logCall("abortEdit");
        delegate.abortEdit();
    }

    @SneakyThrows
    @Override
    public void applyTextDelta(String path, String baseChecksum) {
        logCall("applyTextDelta", path, baseChecksum);
        delegate.applyTextDelta(path, baseChecksum);
    }

    @SneakyThrows
    @Override
    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) {
        // Only the path is logged; the diff window is left out of the line.
        logCall("textDeltaChunk", path);
        return delegate.textDeltaChunk(path, diffWindow);
    }

    @SneakyThrows
    @Override
    public void textDeltaEnd(String path) {
        logCall("textDeltaEnd", path);
        delegate.textDeltaEnd(path);
    }

    @SneakyThrows
    @Override
    public void endEntry() {
        // Forwarded without a trace line.
        delegate.endEntry();
    }

    private void logCall(Object... args) {
        // The label is the first argument, so it is formatted and quoted like any other String.
        logger.trace(formatArgs(args));
    }

    private static String formatArgs(Object[] args) {
        // A null or empty array gives an empty line.
        if (args == null || args.length == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (Object arg : args) {
            if (arg == null) {
                sb.append("null");
            } else {
            // Strings are wrapped in double quotes, null prints as null and anything else uses
            // toString. For example, ("openDir", "a", -1) becomes "openDir" "a" -1.
            if (arg instanceof String) {
        sb.append('"').append(arg).append('"');
         } else {
        sb.append(arg.toString());
        }
         }
        // Each value is followed by one space, so the line ends with a trailing space at this
        // point.
        sb.append(' ');
        }
         // Drops that trailing space; at least one value was appended, so the builder is never
         // empty here.
         sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
         }
         }
