/*
 * Callbacks that HistoryRewriter fires after preparing, after rewriting and on rollback; NONE is
 * its default.
 */
package app.backup.sync;

/**
 * history rewriter listener
 */
public interface RewriteListener {

    static RewriteListener NONE = new NoOpRewriteListener();

    void onPrepare(RewriteState state);

    void onRewrite(RewriteState state);

    void onRollback(RewriteState state);

}
