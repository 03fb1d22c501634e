/*
 * Collects submodule entries in memory and writes each, in apply, as a subsection of the
 * svn-submodule section of a git-style config file, keyed by the entry's path; read parses the
 * same file back into entries. Optional fields go through setOrUnset, so a null field removes its
 * key instead of writing one.
 */
package app.svn.branch;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.storage.file.FileBasedConfig;

import app.backup.sync.BranchPattern;
import app.backup.sync.RemoteName;
import app.process.errors.MetadataException;
import app.process.errors.RepositoryException;

/**
 * The complete list of svn submodules of a mirror. apply writes it as the submodules file in the
 * work tree root, replacing the list that was there; read loads that file.
 */
public class SubmoduleChange {
    public static final String FILE_NAME = ".svnmodules";

    private static final String SECTION = "svn-submodule";

    private final List<SubmoduleEntry> entries = new ArrayList<SubmoduleEntry>();

    public void add(SubmoduleEntry entry) {
        entries.add(entry);
    }

    public void apply(File root, GitSvnBridge2 bridge) {
        // The config is never loaded before saving, so the saved file holds only the entries added
        // to this object.
        FileBasedConfig config = new FileBasedConfig(new File(root, FILE_NAME), bridge.getOptions().getFileSystem());
        for (SubmoduleEntry entry : entries) {
            String name = entry.getPath();
            setOrUnset(config, name, "name", entry.getLabel());
            setOrUnset(config, name, "owner", entry.getOwnerUrl());
            // The revision is always written, -1 included; read also falls back to -1 when the key
            // is missing.
            config.setLong(SECTION, name, "revision", entry.getRevision());
            // A relative location goes under relative-url and an absolute one under url; read
            // looks for url first and falls back to relative-url.
            config.setString(SECTION, name, entry.getSvnLocation().isRelative() ? "relative-url" : "url",
                    entry.getSvnLocation().getValue());
            setOrUnset(config, name, "branch", entry.getMainBranch());
            setOrUnset(config, name, "remote", entry.getRemoteName());
            BranchLayout layout = entry.getBranches();
            // A null layout unsets fetch, branches and tags; read rebuilds a layout only when
            // fetch is present, so a layout whose trunk is null reads back as no layout.
            setOrUnset(config, name, "fetch", layout == null ? null : layout.getTrunk());
            setOrUnset(config, name, "branches", layout == null ? null : layout.getBranches());
            setOrUnset(config, name, "tags", layout == null ? null : layout.getTags());
            // enabled is always written; read treats a missing key as false.
            config.setBoolean(SECTION, name, "enabled", entry.isEnabled());
        }
        try {
            config.save();
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        }
    }

    /**
     * The entries of the submodules file in root, in file order; none when there is no file.
     */
    public static List<SubmoduleEntry> read(File root, GitSvnBridge2 bridge) {
        FileBasedConfig config = new FileBasedConfig(new File(root, FILE_NAME), bridge.getOptions().getFileSystem());
        try {
            config.load();
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        } catch (ConfigInvalidException e) {
            // Only the parse message is carried over, not the ConfigInvalidException itself.
            throw new MetadataException("Cannot parse " + FILE_NAME + " in " + root + ": " + e.getMessage());
        }
        List<SubmoduleEntry> result = new ArrayList<SubmoduleEntry>();
        for (String path : config.getSubsections(SECTION)) {
            String url = config.getString(SECTION, path, "url");
            SubmoduleLocation location = url != null ? new SubmoduleLocation(app.backup.sync.SvnLocation.parse(url))
                    : SubmoduleLocation.relative(config.getString(SECTION, path, "relative-url"));
            String remote = config.getString(SECTION, path, "remote");
            BranchPattern trunk = readPattern(config, path, "fetch");
            BranchLayout layout = trunk == null ? null
                    : new BranchLayout(trunk, readPattern(config, path, "branches"), readPattern(config, path, "tags"));
            // owner, name and the patterns may be null; remote is wrapped in a RemoteName only
            // when the key is present.
            result.add(new SubmoduleEntry(config.getString(SECTION, path, "owner"), path,
                    config.getLong(SECTION, path, "revision", -1), location, readPattern(config, path, "branch"),
                    remote == null ? null : new RemoteName(remote), layout, config.getString(SECTION, path, "name"),
                    config.getBoolean(SECTION, path, "enabled", false)));
        }
        return result;
    }

    private static BranchPattern readPattern(FileBasedConfig config, String path, String key) {
        String value = config.getString(SECTION, path, key);
        // A missing key gives null rather than an empty pattern.
        return value == null ? null : new BranchPattern(value);
    }

    private static void setOrUnset(FileBasedConfig config, String path, String key, Object value) {
        if (value == null) {
            config.unset(SECTION, path, key);
        } else {
            // Values are stored in their toString form; read turns them back through the
            // BranchPattern and RemoteName constructors.
            config.setString(SECTION, path, key, value.toString());
        }
    }
}
