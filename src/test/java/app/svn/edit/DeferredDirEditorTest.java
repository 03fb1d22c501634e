/*
 * Drives DeferredDirEditor, which forwards to a recording editor, with a schedule mode that
 * declines every pending node. The test checks that each scheduled node reaches the recorder
 * exactly once, through the edit's own calls and closes. Only the four overridden callbacks add to
 * the call list, so calls such as openRoot and closeEdit leave no entry.
 */
package app.svn.edit;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DeferredDirEditorTest {
    private final List<String> calls = new ArrayList<String>();

    /**
     * Records only addDir, closeDir, openFile and closeFile, including the copy source for addDir.
     */
    private final EditCallbacks recorder = new EmptyEditor() {
        @Override
        public void addDir(String path, String copyFromPath, long copyFromRevision) {
            calls.add("addDir " + path + " " + copyFromPath);
        }

        @Override
        public void closeDir() {
            calls.add("closeDir");
        }

        @Override
        public void openFile(String path, long revision) {
            calls.add("openFile " + path);
        }

        @Override
        public void closeFile(String path, String textChecksum) {
            calls.add("closeFile " + path);
        }
    };

    /** Declines every pending node: the edit's own calls go through, and so do the closes. */
    private static final ScheduleMode DECLINE = new ScheduleMode() {
        // Passes the edit's own addDir through and declines the pending node by returning false.
        public boolean handleAddDir(EditCallbacks next, PendingDir dir, String copyFromPath, long copyFromRevision) throws IOException {
            next.addDir(dir.getPath(), copyFromPath, copyFromRevision);
            return false;
        }

        // Declines without forwarding anything.
        public boolean handleOpenDir(EditCallbacks next, PendingDir dir, long baseRevision) {
            return false;
        }

        public void handleCloseDir(EditCallbacks next, PendingDir dir) throws IOException {
            next.closeDir();
        }

        // Declines without forwarding, unlike handleOpenFile, which passes the open through.
        public boolean handleAddFile(EditCallbacks next, PendingDir dir, String copyFromPath, long copyFromRevision) {
            return false;
        }

        public boolean handleOpenFile(EditCallbacks next, PendingDir dir, long baseRevision) throws IOException {
            next.openFile(dir.getPath(), baseRevision);
            return false;
        }

        public void handleCloseFile(EditCallbacks next, PendingDir dir, String checksum) throws IOException {
            next.closeFile(dir.getPath(), checksum);
        }
    };

    @Test
    public void aDeclinedPendingNodeIsSentOnceByItsOwnClose() throws Exception {
        DeferredDirEditor editor = new DeferredDirEditor(recorder);
        editor.setMode(DECLINE);
        // Schedules "a" with copy source "src" at revision 1, and "f"; the flag arguments differ
        // between the two calls.
        editor.scheduleDir("a", false, true, "src", 1);
        editor.scheduleDir("f", true, false);

        editor.openRoot(2);
        editor.addDir("a", null, -1);
        editor.closeDir();
        editor.openFile("f", 1);
        editor.closeFile("f", null);
        editor.closeDir();
        editor.closeEdit();

        // One addDir with a null copy source shows that the scheduled "src" was not sent and that
        // "a" went out once. The final closeDir is the root's close.
        assertEquals(Arrays.asList("addDir a null", "closeDir", "openFile f", "closeFile f", "closeDir"), calls);
    }
}
