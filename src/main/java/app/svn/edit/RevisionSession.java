/*
 * Holds the EditContext and RevisionEditor built for one replayed revision, plus a scope depth and
 * an active flag. isIdle is true while any enterScope is not yet matched by leaveScope, or after
 * setActive(false).
 */
package app.svn.edit;

import app.svn.branch.LogRevision;
import app.svn.branch.editor.DirectReplayContext;

class RevisionSession {
    private EditContext context;
    private RevisionEditor editor;
    private LogRevision logRevision;
    private int depth;
    private boolean active;

    final FetchRequest request;

    /**
     * Builds a fresh context and editor per revision from the request. gitSvnParentSearching
     * picks the resolver and tracking editor together.
     */
    public RevisionSession(FetchRequest request, LogRevision logRevision) {
        this.request = request;
        // The context is built first because both the tracking editor and FetchEditor receive it,
        // and the policy is set on it before either exists.
        context = new DirectReplayContext(request.target, request.repo, request.ignoreHistory, request.keepMerges, request.keepRenames, request.includeReplace, request.closer);
        context.setPolicy(request.policy);

        ParentResolver parentResolver = request.gitSvnParentSearching ? ParentResolver.SECONDARY_RESOLVER : ParentResolver.DEFAULT_RESOLVER;
        // With the flag on, the copy-source-first resolver goes with the mergeinfo-following
        // tracker; with it off, the tip-first resolver goes with the tracker that ignores
        // mergeinfo.
        RevisionTrackingEditor tracker = request.gitSvnParentSearching ? new SecondaryTrackingEditor(context, request.target, request.repo, request.pathPrefix) : new DefaultTrackingEditor(context, request.target, request.repo, request.pathPrefix);
        editor = new FetchEditor(context, request.target, request.repo, parentResolver, tracker, request.storeTags, request.receivedFiles);
        editor.setRevision(logRevision);

        // A new session has no open scope and is active, so isIdle is false until enterScope or
        // setActive(false).
        depth = 0;
        this.logRevision = logRevision;
        active = true;
    }

    public long getRevision() {
        return logRevision.getRevision();
    }

    public LogRevision getLogRevision() {
        return logRevision;
    }

    public EditContext getContext() {
        return context;
    }

    public RevisionEditor getEditor() {
        return editor;
    }

    /**
     * True while a scope is open or the session is inactive. leaveScope does not guard against
     * going below zero.
     */
    public boolean isIdle() {
        return depth > 0 || !active;
    }

    public void enterScope() {
        ++depth;
    }

    public void leaveScope() {
        --depth;
    }

    public void setActive(boolean value) {
        active = value;
    }
}
