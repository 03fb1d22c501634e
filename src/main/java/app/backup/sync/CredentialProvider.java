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
        public SshCredential getSshCredential(SvnLocation url, String realm, boolean firstAttempt) {
            return null;
        }

        public SimpleCredential getSimpleCredential(SvnLocation url, String realm, boolean firstAttempt) {
            return null;
        }

        public UsernameCredential getUsernameCredential(SvnLocation url, boolean firstAttempt) {
            return null;
        }

        public SslCredential getSslCredential(SvnLocation url, String realm, boolean firstAttempt) {
            return null;
        }

        public void acknowledgeSshCredential(SvnLocation url, String realm, SshCredential credential, String error) {
        }

        public void acknowledgeSimpleCredential(SvnLocation url, String realm, SimpleCredential credential, String error) {
        }

        public void acknowledgeUsernameCredential(SvnLocation url, UsernameCredential credential, String error) {
        }

        public void acknowledgeSslCredential(SvnLocation url, String realm, SslCredential credential, String error) {
        }

        public void setRepositoryRoot(SvnLocation url, String realm, SvnLocation root) {
        }
    };

    /** An {@link SshPasswordCredential} or an {@link SshKeyCredential}. */
    SshCredential getSshCredential(SvnLocation url, String realm, boolean firstAttempt);

    SimpleCredential getSimpleCredential(SvnLocation url, String realm, boolean firstAttempt);

    UsernameCredential getUsernameCredential(SvnLocation url, boolean firstAttempt);

    SslCredential getSslCredential(SvnLocation url, String realm, boolean firstAttempt);

    /** error is null when the server accepted the credential, else the server's message. */
    void acknowledgeSshCredential(SvnLocation url, String realm, SshCredential credential, String error);

    void acknowledgeSimpleCredential(SvnLocation url, String realm, SimpleCredential credential, String error);

    void acknowledgeUsernameCredential(SvnLocation url, UsernameCredential credential, String error);

    void acknowledgeSslCredential(SvnLocation url, String realm, SslCredential credential, String error);

    /** Tells the repository root that a URL of the realm belongs to. */
    void setRepositoryRoot(SvnLocation url, String realm, SvnLocation root);
}
