package app.svn.edit;

import app.svn.branch.MappingEntry;
import app.svn.branch.editor.DirectReplayEditor;

class EditSession2 {
    private EditContext writer;
    private RevisionEditor editor;
    private MappingEntry revisionInfo;
    private int depth;
    private boolean active;

    final FetchRequest owner;

    /**
     * Builds a fresh context and editor per revision from the owner's settings. The mode flag
     * picks the resolver and tracking editor together.
     */
    public EditSession2(FetchRequest owner, MappingEntry revisionInfo) {
        this.owner = owner;
        writer = new DirectReplayEditor(owner.target, owner.repo, owner.revision, owner.keepLog, owner.trackCommits, owner.rangeCache, owner.lookupCache);
        writer.setPolicy(owner.policy);

        RangeResolver mode0 = owner.mode ? RangeResolver.SECONDARY_RESOLVER : RangeResolver.DEFAULT_RESOLVER;
        RevisionTrackingEditor tracker = owner.mode ? new SecondaryTrackingEditor(writer, owner.target, owner.repo, owner.pathPrefix) : new DefaultTrackingEditor(writer, owner.target, owner.repo, owner.pathPrefix);
        editor = new FetchEditor(writer, owner.target, owner.repo, mode0, tracker, owner.storeTags, owner.receivedFiles);
        editor.setRevision(revisionInfo);

        depth = 0;
        this.revisionInfo = revisionInfo;
        active = true;
    }

    public long getRevision() {
        return revisionInfo.getRevision();
    }

    public MappingEntry getRevisionInfo() {
        return revisionInfo;
    }

    public EditContext getContext() {
        return writer;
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
