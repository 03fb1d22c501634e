package app.svn.branch;

import org.eclipse.jgit.lib.StoredConfig;

/**
 * The git config of a mirror. The path style of the mirror is named by svn.pathnameencoding.
 */
public class ConfigReader extends ConfigStore {
    public ConfigReader(StoredConfig config) {
        super(config);
    }

    public String getPathnameEncoding() {
        return config.getString("svn", null, "pathnameencoding");
    }
}
