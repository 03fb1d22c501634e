package app.backup.sync;

import app.svn.branch.SimpleCredential;

/**
 * Gives the credentials an svn server asks for, and learns whether they were accepted. A null
 * credential means the user gave none, and the authentication is cancelled. SvnAuthManager passes
 * firstAttempt as true on the first request of a login and false on each retry after a refusal.
 */
public interface CredentialProvider {
    /** Offers no credentials: only servers that allow anonymous access can be read. */
    CredentialProvider DEFAULT = new CredentialProvider() {
        public NamedItem getSshCredential(Commit url, String realm, boolean firstAttempt) {
            return null;
        }

        public SimpleCredential getSimpleCredential(Commit url, String realm, boolean firstAttempt) {
            return null;
        }

        public UsernameCredential getUsernameCredential(Commit url, boolean firstAttempt) {
            return null;
        }

        public SslCredential getSslCredential(Commit url, String realm, boolean firstAttempt) {
            return null;
        }

        public void acknowledgeSshCredential(Commit url, String realm, NamedItem credential, String error) {
        }

        public void acknowledgeSimpleCredential(Commit url, String realm, SimpleCredential credential, String error) {
        }

        public void acknowledgeUsernameCredential(Commit url, UsernameCredential credential, String error) {
        }

        public void acknowledgeSslCredential(Commit url, String realm, SslCredential credential, String error) {
        }

        public void setRepositoryRoot(Commit url, String realm, Commit root) {
        }
    };

    /** An {@link SshPasswordCredential} or an {@link SshKeyCredential}. */
    NamedItem getSshCredential(Commit url, String realm, boolean firstAttempt);

    SimpleCredential getSimpleCredential(Commit url, String realm, boolean firstAttempt);

    UsernameCredential getUsernameCredential(Commit url, boolean firstAttempt);

    SslCredential getSslCredential(Commit url, String realm, boolean firstAttempt);

    /** error is null when the server accepted the credential, else the server's message. */
    void acknowledgeSshCredential(Commit url, String realm, NamedItem credential, String error);

    void acknowledgeSimpleCredential(Commit url, String realm, SimpleCredential credential, String error);

    void acknowledgeUsernameCredential(Commit url, UsernameCredential credential, String error);

    void acknowledgeSslCredential(Commit url, String realm, SslCredential credential, String error);

    /** Tells the repository root that a URL of the realm belongs to. */
    void setRepositoryRoot(Commit url, String realm, Commit root);
}
