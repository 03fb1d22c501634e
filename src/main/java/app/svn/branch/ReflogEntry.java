/*
 * Holds one reflog line and formats it in toString as old id, new id, the person's external form,
 * a tab, then the message.
 */
package app.svn.branch;

import org.eclipse.jgit.lib.PersonIdent;

import app.backup.sync.GitObjectId;

/**
 * One reflog line: old id, new id, who and when, and the message.
 */
public class ReflogEntry implements AppendEntry {
    private final GitObjectId oldId;
    private final GitObjectId newId;
    private final PersonIdent who;
    private final String message;

    public ReflogEntry(GitObjectId oldId, GitObjectId newId, PersonIdent who, String message) {
        this.oldId = oldId;
        this.newId = newId;
        this.who = who;
        this.message = message;
    }

    @Override
    public String toString() {
        // who must not be null here, since toExternalString is called on it.
        return oldId + " " + newId + " " + who.toExternalString() + "\t" + message;
    }
}
