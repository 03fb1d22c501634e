/*
 * Holds the fixed settings of one sync: remote, ref, force, dry-run and tag flags, and a boxed
 * revision that can be null.
 */
package app.backup.sync;

class SyncOptions {
    final RemoteName remote;

    final RefName ref;

    final boolean force;

    final boolean dryRun;

    final boolean tags;

    final Long revision;

    SyncOptions(RemoteName remote, RefName ref, boolean force, boolean dryRun,
        boolean tags, Long revision) {
        this.remote = remote;
        this.ref = ref;
        this.force = force;
        this.dryRun = dryRun;
        this.tags = tags;
        this.revision = revision;
    }
}
