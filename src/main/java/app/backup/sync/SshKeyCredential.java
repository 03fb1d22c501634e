package app.backup.sync;

import java.io.File;

/**
 * An ssh login by user name and private key file, with the key's passphrase (null for none).
 */
public class SshKeyCredential extends SshCredential {
    private final File keyFile;
    private final String passphrase;

    public SshKeyCredential(String userName, File keyFile, String passphrase) {
        super(userName);
        this.keyFile = keyFile;
        this.passphrase = passphrase;
    }

    public File getKeyFile() {
        return keyFile;
    }

    public String getPassphrase() {
        return passphrase;
    }
}
