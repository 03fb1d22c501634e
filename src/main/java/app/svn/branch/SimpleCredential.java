/*
 * Holds a user name and password pair, returning both exactly as given, null included.
 */
package app.svn.branch;

/**
 * A user name with its password.
 */
public class SimpleCredential {
    private final String userName;
    private final String password;

    public SimpleCredential(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
