package app.backup.sync;

/**
 * An ssh login by user name and password.
 */
public class SshPasswordCredential extends SshCredential {
    private final String password;

    public SshPasswordCredential(String userName, String password) {
        super(userName);
        this.password = password;
    }

    public String getPassword() {
        return password;
    }
}
