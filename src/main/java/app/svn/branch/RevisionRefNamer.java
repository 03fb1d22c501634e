package app.svn.branch;

import app.backup.sync.BranchPattern;
import app.backup.sync.RefName;

/**
 * Names the refs that keep earlier commits of a branch reachable once the branch moves on.
 */
public class RevisionRefNamer {
    public static final RevisionRefNamer DEFAULT = new RevisionRefNamer();

    /** The branch's ref with the revision appended, as in refs/remotes/trunk@41. */
    public RefName buildRefName(BranchLayout layout, BranchPattern entry, long revision) {
        return RefName.of(entry.getRefName().getName() + "@" + revision);
    }
}
