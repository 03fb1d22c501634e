package app.svn.edit;

import app.backup.sync.FilePath;
import app.svn.branch.MappingEntry;

import java.util.List;

/**
 * Editor callbacks extended with a mapping handler and accessors for related
 * paths and children.
 */
public interface EditSession extends EditCallbacks {
    /**
     * getChildren returns a raw List, so its element type is unchecked.
     */
    public void setHandler(MappingEntry st);
    public FilePath getBaseUrl();
    public FilePath getTargetUrl();
    public List getChildren();
}
