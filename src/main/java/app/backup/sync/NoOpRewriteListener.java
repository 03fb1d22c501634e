package app.backup.sync;

/**
 * The rewrite listener that ignores every event.
 */
class NoOpRewriteListener implements RewriteListener {

    public void onPrepare(RewriteState state) {
    }

    public void onRewrite(RewriteState state) {
    }

    public void onRollback(RewriteState state) {
    }
}
