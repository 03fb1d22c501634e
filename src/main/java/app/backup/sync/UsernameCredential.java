package app.backup.sync;

/**
 * A user name alone, for svn servers that ask who is committing but check no password.
 */
public class UsernameCredential {
    private final String userName;

    public UsernameCredential(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }
}
