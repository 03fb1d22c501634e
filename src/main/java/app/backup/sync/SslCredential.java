/*
 * Holds a client certificate file and its password exactly as given and hands them back through
 * the getters; neither value is checked.
 */
package app.backup.sync;

import java.io.File;

/**
 * A client certificate file with its password.
 */
public class SslCredential {
    private final File certificateFile;
    private final String password;

    public SslCredential(File certificateFile, String password) {
        this.certificateFile = certificateFile;
        this.password = password;
    }

    public File getCertificateFile() {
        return certificateFile;
    }

    public String getPassword() {
        return password;
    }
}
