package app.backup.sync;

/**
 * The rewrite listener that ignores every event.
 */
class NoOpRewriteListener implements RewriteListener {

    public void onPrepare(CommitTreeAccess state) {
    }

    public void onRewrite(CommitTreeAccess state) {
    }

    public void onRollback(CommitTreeAccess state) {
    }
}
