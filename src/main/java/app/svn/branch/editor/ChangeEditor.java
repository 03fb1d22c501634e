/*
 * Turns an svn editor drive into changes to the git tree held by the EditContext. Deletes and
 * added directories go straight to the context. Each added or opened file gets an OpenFile record
 * that collects property changes and the new text, built by applying svn delta windows to the
 * file's current blob. closeFile then writes the result through the bridge and puts it in the
 * context, with a mode taken from the special and executable properties or else from the file's
 * previous mode. Paths are made relative to the context's entry before the context sees them.
 */
package app.svn.branch.editor;

import app.backup.sync.GitObjectId;
import app.svn.branch.SvnRemote;
import app.svn.branch.GitSvnBridge2;
import app.svn.edit.EditContext;
import app.svn.edit.FileContents;
import app.svn.edit.EmptyEditor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jgit.lib.FileMode;
import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.diff.SVNDeltaProcessor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * Applies the content changes of the edit to the entry's tree in the context: deletes, added
 * directories, file texts (svn deltas against the file's blob) and the executable and special
 * (symlink) properties.
 */
public class ChangeEditor extends EmptyEditor {
    /**
     * The prefix is plain ASCII, so getBytes with the platform charset still gives the same five
     * bytes.
     */
    private static final byte[] LINK_PREFIX = "link ".getBytes();

    private final EditContext context;
    private final GitSvnBridge2 bridge;
    /**
     * Keyed by the full svn path as the driver passes it, not by the relative one; an entry lives
     * from addFile or openFile until closeFile removes it.
     */
    private final Map<String, OpenFile> openFiles = new HashMap<>();

    public ChangeEditor(EditContext context, GitSvnBridge2 bridge, SvnRemote root, boolean ignoreHistory, boolean keepMerges,
                        boolean keepRenames, boolean includeReplace) {
        this.context = context;
        this.bridge = bridge;
    }

    private static class OpenFile {
        /**
         * Null means the edit did not touch the property, so closeFile keeps the previous mode;
         * true or false means the property was set or removed.
         */
        Boolean executable;
        Boolean special;
        SVNDeltaProcessor processor;
        /**
         * This stays null when no text delta arrives for the file, and closeFile reads that as
         * keeping the current blob.
         */
        ByteArrayOutputStream text;
        FileContents base;
    }

    @Override
    public void targetRevision(long revision) {
        context.setRevision(revision);
    }

    @Override
    public void deleteEntry(String path, long revision) {
        context.delete(relative(path));
    }

    @Override
    public void addDir(String path, String copyFromPath, long copyFromRevision) {
        context.addDir(relative(path));
    }

    @Override
    public void addFile(String path, String copyFromPath, long copyFromRevision) {
        // A new record replaces any earlier one for the same path.
        openFiles.put(path, new OpenFile());
    }

    @Override
    public void openFile(String path, long revision) {
        openFiles.put(path, new OpenFile());
    }

    @Override
    public void changeFileProperty(String path, String name, SVNPropertyValue value) {
        OpenFile file = openFiles.get(path);
        if ("svn:executable".equals(name)) {
            // A null value means the property was deleted, so the flag becomes false.
            file.executable = value != null;
        } else if ("svn:special".equals(name)) {
            file.special = value != null;
        }
    }

    @Override
    public void applyTextDelta(String path, String baseChecksum) {
        OpenFile file = openFiles.get(path);
        GitObjectId blob = context.getFile(relative(path));
        // With no blob at the path, as for a newly added file, the delta is applied against empty
        // content.
        file.base = blob == null ? FileContents.EMPTY : FileContents.ofBlob(bridge, blob);
        InputStream base = blob == null ? SVNFileUtil.DUMMY_IN : file.base.getContent();
        file.text = new ByteArrayOutputStream();
        file.processor = new SVNDeltaProcessor();
        // The false flag asks for no checksum of the result.
        file.processor.applyTextDelta(base, file.text, false);
    }

    @Override
    @SneakyThrows
    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) {
        // The delta window's new data is written to the returned stream, and the processor expands
        // it into file.text.
        return openFiles.get(path).processor.textDeltaChunk(diffWindow);
    }

    @Override
    public void textDeltaEnd(String path) {
        OpenFile file = openFiles.get(path);
        file.processor.textDeltaEnd();
        // EMPTY is shared and is never closed; a base backed by a blob is closed once its delta
        // has been fully applied.
        if (file.base != FileContents.EMPTY) {
            file.base.close();
        }
    }

    @Override
    public void closeFile(String path, String textChecksum) {
        OpenFile file = openFiles.remove(path);
        String relative = relative(path);
        GitObjectId blob = context.getFile(relative);
        FileMode mode = context.getFileMode(relative);
        byte[] text = file.text == null ? null : file.text.toByteArray();
        // Example: a file that is already a symlink in git, with no change to svn:special, stays a
        // symlink.
        boolean special = file.special != null ? file.special : mode == FileMode.SYMLINK;
        if (special && text != null) {
            // Example: the text "link ../lib" becomes the target "../lib".
            text = linkTarget(text);
        }
        // New text always gives a new blob; an opened file without text keeps its blob; an added
        // file without text gets an empty blob.
        if (text != null) {
            blob = bridge.writeBlob(text);
        } else if (blob == null) {
            blob = bridge.writeBlob(new byte[0]);
        }
        boolean executable = file.executable != null ? file.executable : mode == FileMode.EXECUTABLE_FILE;
        // The special flag wins over the executable flag, so a special file is always stored as
        // SYMLINK.
        context.putFile(relative, special ? FileMode.SYMLINK : executable ? FileMode.EXECUTABLE_FILE : FileMode.REGULAR_FILE, blob);
    }

    private String relative(String path) {
        return context.getEntry().getRelativePath(path);
    }

    /** svn keeps a symbolic link as a special file "link <target>", git keeps the target; other text stays. */
    public static byte[] linkTarget(byte[] text) {
        // Text shorter than the five-byte prefix is never treated as a link.
        boolean link = text.length >= LINK_PREFIX.length && Arrays.equals(Arrays.copyOf(text, LINK_PREFIX.length), LINK_PREFIX);
        return link ? Arrays.copyOfRange(text, LINK_PREFIX.length, text.length) : text;
    }
}
