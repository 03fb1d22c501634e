package app.svn.branch;

import app.process.errors.RepositoryException;

import java.io.IOException;
import java.util.Set;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.StoredConfig;

/**
 * A sectioned config store: the git config of a mirror (ConfigReader) or its svn state file
 * (FetchState). Values are read and written in memory; load rereads the file and save writes it.
 */
public abstract class ConfigStore {
    protected final StoredConfig config;

    protected ConfigStore(StoredConfig config) {
        this.config = config;
    }

    /** The subsection names under section, e.g. the remote names of "svn-remote". */
    public Set<String> getSubsectionNames(String section) {
        return config.getSubsections(section);
    }

    public String getString(String section, String subsection, String name) {
        return config.getString(section, subsection, name);
    }

    public long getLong(String section, String subsection, String name, long defaultValue) {
        return config.getLong(section, subsection, name, defaultValue);
    }

    public void setString(String section, String subsection, String name, String value) {
        config.setString(section, subsection, name, value);
    }

    public void unset(String section, String subsection, String name) {
        config.unset(section, subsection, name);
    }

    public void unsetSection(String section, String subsection) {
        config.unsetSection(section, subsection);
    }

    public void load() {
        try {
            config.load();
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        } catch (ConfigInvalidException e) {
            throw new RepositoryException("Invalid config: " + e.getMessage());
        }
    }

    public void save() {
        try {
            config.save();
        } catch (IOException e) {
            throw RepositoryException.wrap(e);
        }
    }
}
