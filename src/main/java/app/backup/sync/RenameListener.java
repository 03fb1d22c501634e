package app.backup.sync;

/**
 * Told of a path copied out of a branch layout to a path outside it.
 */
public interface RenameListener {

    void onRename(String path, long revision, String copyFromPath, long copyFromRevision);
}
