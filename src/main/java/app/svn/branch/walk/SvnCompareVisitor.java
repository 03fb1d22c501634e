/*
 * Serves as the runner's visitor for one branch at one revision, and holds a single WalkState that
 * every chained WalkVisitor shares. visit fetches the svn file for each git entry the mode
 * includes, compares the bytes and records a Change. leave then marks the directory's svn children
 * that the walk never saw as ADDED. Because the runner leaves a directory only after visiting its
 * entries, the seen set is complete when leave reads it. The chained visitors run after each step,
 * so they read its result and can trim it.
 */
package app.svn.branch.walk;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.io.SVNRepository;

import app.backup.sync.TreeEntry;
import app.backup.sync.AutoCrlfSetting;
import app.backup.sync.BranchPattern;
import app.backup.sync.EntrySource;
import app.backup.sync.TreeVisitor;
import app.svn.branch.SvnRemote;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.PathUtils;
import app.svn.branch.editor.ChangeEditor;
import app.svn.branch.walk.visit.EntryFilter;
import app.svn.branch.walk.visit.WalkMode;

/**
 * Walks the git tree of a branch against the branch in svn at a revision: each file is compared
 * with the svn file, line ends made alike where svn:eol-style converts them, and each directory,
 * once left, with the svn directory for what only svn has. The findings go to the walk's state,
 * then each entry to the chain of visitors added, in their order.
 */
public class SvnCompareVisitor implements TreeVisitor {
    private final GitSvnBridge2 bridge;
    private final SvnRemote remote;
    private final Predicate<String> filter;
    private final WalkMode mode;
    private final BranchPattern pattern;
    private final long revision;
    private final WalkState state;
    private final List<String> sink = new ArrayList<>();
    private final List<WalkVisitor> visitors = new ArrayList<>();

    public SvnCompareVisitor(GitSvnBridge2 bridge, SvnRemote remote, EntryFilter entryFilter, WalkMode mode,
                        BranchPattern pattern, long revision) {
        this.bridge = bridge;
        this.remote = remote;
        // The filter is built once for this branch and revision, and decides which svn-only
        // children count as ADDED.
        this.filter = entryFilter.createFilter(pattern, revision);
        this.mode = mode;
        this.pattern = pattern;
        this.revision = revision;
        this.state = new WalkState(pattern, revision);
    }

    public void addVisitor(WalkVisitor visitor) {
        // attach keeps any state the visitor was built with, so only visitors without one get this
        // walk's state.
        visitor.attach(state);
        visitors.add(visitor);
    }

    public WalkState getState() {
        return state;
    }

    /** Where the chain reports what it keeps, one line a path. */
    public List<String> getSink() {
        return sink;
    }

    @SneakyThrows
    public void visit(EntrySource entries) {
        TreeEntry entry = entries.entry(0);
        // Marked seen before the mode check, so an excluded git entry is still not reported as
        // ADDED when its parent is left.
        state.see(entries.name());
        if (mode.includes(entry)) {
            state.record(entries.name(), compare(entries.name(), entry));
        }
        // The chain runs after the record, so each visitor reads this entry's Change.
        for (WalkVisitor visitor : visitors) {
            visitor.visit(entries);
        }
    }

    @SneakyThrows
    public void leave(EntrySource entries) {
        String path = entries.name();
        String svnPath = PathUtils.joinPath(pattern.getPath(), path);
        SVNRepository svn = remote.getRepository();
        SVNNodeKind kind = svn.checkPath(svnPath, revision);
        // Only the leave of the walked root, whose name is empty, decides whether svn lacks the
        // branch at this revision. The chained leaves below read that flag.
        if (path.length() == 0) {
            state.setBranchMissing(kind == SVNNodeKind.NONE);
        }
        if (kind == SVNNodeKind.DIR) {
            // Every child svn lists here that git never marked seen, and that the filter keeps, is
            // recorded as only in svn.
            for (Object child : svn.getDir(svnPath, revision, null, (Collection) null)) {
                String childPath = PathUtils.joinPath(path, ((SVNDirEntry) child).getName());
                if (!state.isSeen(childPath) && filter.test(childPath)) {
                    state.record(childPath, WalkState.Change.ADDED);
                }
            }
        }
        // The chain leaves after the ADDED records, so a root leave sees the full set of findings.
        for (WalkVisitor visitor : visitors) {
            visitor.leave(entries);
        }
    }

    /**
     * Whether an svn property decides the line ends of a file, for settings that convert them.
     */
    public static boolean isEolProperty(String name, AutoCrlfSetting setting) {
        // True only when the setting converts line ends and the name is svn:eol-style or
        // svn:mime-type.
        return setting.handlesEol() && (SVNProperty.EOL_STYLE.equals(name) || SVNProperty.MIME_TYPE.equals(name));
    }

    private WalkState.Change compare(String path, TreeEntry entry) throws Exception {
        String svnPath = PathUtils.joinPath(pattern.getPath(), path);
        SVNRepository svn = remote.getRepository();
        // Anything other than a file at this revision, whether absent or a directory, counts as
        // only in git.
        if (svn.checkPath(svnPath, revision) != SVNNodeKind.FILE) {
            return WalkState.Change.DELETED;
        }
        SVNProperties properties = new SVNProperties();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        svn.getFile(svnPath, revision, properties, out);
        byte[] svnContent = out.toByteArray();
        byte[] gitContent = bridge.readBlob(entry.getObjectId());
        // For svn:special content, the link target is compared with the git blob.
        if (properties.getStringValue(SVNProperty.SPECIAL) != null) {
            svnContent = ChangeEditor.linkTarget(svnContent);
        }
        // Both sides are normalized only when svn:eol-style is set, so "a\r\nb" and "a\nb" compare
        // equal.
        if (properties.getStringValue(SVNProperty.EOL_STYLE) != null) {
            svnContent = toLf(svnContent);
            gitContent = toLf(gitContent);
        }
        return Arrays.equals(svnContent, gitContent) ? WalkState.Change.UNCHANGED : WalkState.Change.MODIFIED;
    }

    /** CRLF and lone CR become LF. */
    private static byte[] toLf(byte[] content) {
        // For "a\r\nb\rc" the result is "a\nb\nc": the skip steps over the LF of a CRLF, so the
        // pair yields one LF instead of two.
        ByteArrayOutputStream out = new ByteArrayOutputStream(content.length);
        for (int i = 0; i < content.length; i++) {
            if (content[i] == '\r') {
                out.write('\n');
                if (i + 1 < content.length && content[i + 1] == '\n') {
                    i++;
                }
            } else {
                out.write(content[i]);
            }
        }
        return out.toByteArray();
    }
}
