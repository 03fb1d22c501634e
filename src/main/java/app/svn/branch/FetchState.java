package app.svn.branch;

import app.backup.sync.AutoCrlfSetting;
import app.backup.sync.DetachedFetchStep;
import app.backup.sync.BranchPattern;
import app.backup.sync.RemoteName;
import app.backup.sync.RefName;
import app.backup.sync.FetchOptions;

import java.io.File;

import org.eclipse.jgit.storage.file.FileBasedConfig;

/**
 * The svn state file of a mirror (&lt;dir&gt;/state, git config syntax). Besides the remotes kept
 * outside svn mode, it holds the fetch flags, the per-remote fetch state ("remote-state"), the
 * tracking of local branches ("branch"), the placeholder, the detached fetch ("detached") and the
 * svn location ("svn"). Tracking changes are written at once; everything else on save.
 */
public class FetchState extends ConfigStore {
    static final String REMOTE_STATE = "remote-state";
    private static final String BRANCH = "branch";
    private static final String DETACHED = "detached";
    private static final String FETCH = "fetch";
    private static final String SVN = "svn";

    public FetchState(File dir, GitSvnBridge2 bridge) {
        super(new FileBasedConfig(new File(dir, "state"), bridge.getOptions().getFileSystem()));
    }

    @Override
    public void save() {
        FileUtils.mkdirs(((FileBasedConfig) config).getFile().getParentFile());
        super.save();
    }

    public String getSvnBase() {
        return config.getString(SVN, null, "base");
    }

    public String getRootUrl() {
        return config.getString(SVN, null, "url");
    }

    public int getBaseRevision() {
        return config.getInt(SVN, null, "baseRevision", -1);
    }

    public void setPlaceholder(String placeholder) {
        config.setString(SVN, null, "placeholder", placeholder);
    }

    /** The line-end setting ([eol] mode, encoding, eol, safety, ignores); unset keys as DEFAULT. */
    public AutoCrlfSetting getEolSetting() {
        AutoCrlfSetting d = AutoCrlfSetting.DEFAULT;
        return new AutoCrlfSetting(get("eol", "mode", d.getMode()), get("eol", "encoding", d.getEncoding()),
                get("eol", "eol", d.getEol()), get("eol", "safety", d.getSafety()),
                config.getBoolean("eol", null, "ignores", d.handlesIgnores()));
    }

    public boolean isLocked(RemoteName remote) {
        return config.getBoolean(REMOTE_STATE, remote.toString(), "locked", false);
    }

    public boolean isIgnoreHistory() {
        return config.getBoolean(FETCH, null, "ignoreHistory", false);
    }

    public boolean isKeepMerges() {
        return config.getBoolean(FETCH, null, "keepMerges", false);
    }

    public boolean isKeepRenames() {
        return config.getBoolean(FETCH, null, "keepRenames", false);
    }

    public boolean isDetectCopies() {
        return config.getBoolean(FETCH, null, "detectCopies", false);
    }

    public boolean isIncludeReplace() {
        return config.getBoolean(FETCH, null, "includeReplace", false);
    }

    /** The recorded revision of a remote, -1 when none. */
    public long getLastRevision(RemoteName remote) {
        return config.getLong(REMOTE_STATE, remote.toString(), "lastRevision", -1);
    }

    public void setLastRevision(RemoteName remote, long revision) {
        config.setLong(REMOTE_STATE, remote.toString(), "lastRevision", revision);
    }

    /** The remote ref that a local branch tracks, or null. */
    public RefName findBranch(RefName local) {
        String ref = config.getString(BRANCH, local.getName(), "merge");
        return ref == null ? null : RefName.of(ref);
    }

    /** The remote that a local branch tracks, or null. */
    public RemoteName findRemote(RefName local) {
        String remote = config.getString(BRANCH, local.getName(), "remote");
        return remote == null ? null : new RemoteName(remote);
    }

    public void setTracking(RefName local, RemoteName remote, RefName remoteRef) {
        config.setString(BRANCH, local.getName(), "remote", remote.toString());
        config.setString(BRANCH, local.getName(), "merge", remoteRef.getName());
        save();
    }

    public void clearTracking(RefName local) {
        config.unset(BRANCH, local.getName(), "remote");
        config.unset(BRANCH, local.getName(), "merge");
        save();
    }

    /** Drops everything kept for a local branch. */
    public void remove(RefName local) {
        config.unsetSection(BRANCH, local.getName());
        save();
    }

    /** The remote of the recorded detached fetch, or null when none is recorded. */
    public RemoteName getTarget() {
        String target = config.getString(DETACHED, null, "target");
        return target == null ? null : new RemoteName(target);
    }

    public BranchPattern getBranch(RemoteName target) {
        String branch = config.getString(DETACHED, target.toString(), "branch");
        return branch == null ? null : new BranchPattern(branch);
    }

    /** The revision of the recorded detached fetch; -1 for HEAD or none. */
    public int getRevision() {
        return config.getInt(DETACHED, null, "revision", -1);
    }

    public void setDetached(RemoteName target, BranchPattern branch, long revision) {
        config.setString(DETACHED, null, "target", target.toString());
        config.setString(DETACHED, target.toString(), "branch", branch.toString());
        config.setLong(DETACHED, null, "revision", revision);
    }

    public DetachedFetchStep getState() {
        String state = config.getString(DETACHED, null, "state");
        return state == null ? null : DetachedFetchStep.valueOf(state);
    }

    public void setState(DetachedFetchStep state) {
        config.setString(DETACHED, null, "state", state.name());
    }

    /** Records the revision the options of the detached fetch name, read back by getFetchRevision. */
    public void setFetchRevision(FetchOptions options) {
        config.setLong(DETACHED, null, "fetchRevision", options.getTargetRevision());
    }

    /** The revision recorded with setFetchRevision; -1 for HEAD or none. */
    public long getFetchRevision() {
        return config.getLong(DETACHED, null, "fetchRevision", -1);
    }

    /** Forgets the recorded detached fetch. */
    public void clear() {
        RemoteName target = getTarget();
        if (target != null) {
            config.unsetSection(DETACHED, target.toString());
        }
        config.unsetSection(DETACHED, null);
    }

    private String get(String section, String name, String defaultValue) {
        String value = config.getString(section, null, name);
        return value == null ? defaultValue : value;
    }
}
