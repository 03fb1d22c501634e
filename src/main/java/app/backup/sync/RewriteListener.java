package app.backup.sync;

/**
 * history rewriter listener
 */
public interface RewriteListener {

    /**
     * Default listener, set by the constructors and by reset().
     */
    static RewriteListener NONE = new NoOpRewriteListener();

    void onPrepare(CommitTreeAccess state);

    void onRewrite(CommitTreeAccess state);

    void onRollback(CommitTreeAccess state);

}
