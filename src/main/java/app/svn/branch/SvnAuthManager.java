/*
 * Bridges SVNKit's authentication callbacks to a CredentialProvider. SVNKit asks for a credential
 * with getFirstAuthentication and, after a rejection, with getNextAuthentication; both go through
 * fetchAuthentication, which asks the provider for the given kind and stores the answer per
 * location. A later acknowledgeAuthentication for that same location reads the stored credential
 * back and reports success or the error text to the provider, so a fetch must come before each
 * acknowledgement. For accepted username/password or username-only logins, the repository root may
 * also be discovered and cached in a static map shared by every instance. Proxy and trust managers
 * are built fresh on each request from the same provider and location.
 */
package app.svn.branch;

import app.backup.sync.SvnLocation;
import app.backup.sync.CredentialProvider;
import app.backup.sync.SshCredential;
import app.backup.sync.SshKeyCredential;
import app.backup.sync.SshPasswordCredential;
import app.backup.sync.SslCredential;
import app.backup.sync.UsernameCredential;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.TrustManager;

import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationProvider;
import org.tmatesoft.svn.core.auth.ISVNProxyManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSHAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSLAuthentication;
import org.tmatesoft.svn.core.auth.SVNUserNameAuthentication;
import org.tmatesoft.svn.core.internal.util.SVNURLUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

/**
 * Serves SVNKit credentials from a CredentialProvider. The per-kind maps keep the last credential
 * handed out for each location, so acknowledgeAuthentication can report back that same credential.
 */
class SvnAuthManager implements ISVNAuthenticationManager {
  /**
   * Shared across all instances: maps each URL whose login was accepted to its repository root,
   * and is read and written only while synchronized on itself.
   */
  private static final Map repositoryRootCache = new HashMap();
  private final CredentialProvider credentialProvider;
  /**
   * When false, accepted logins never trigger root discovery; fetchRepositoryRoot passes false to
   * its nested manager so that its own session does not recurse into another lookup.
   */
  private final boolean cacheRoots;
  /**
   * Keyed by SvnLocation.fromUrl of the requested URL; acknowledgement rebuilds the key from the
   * authentication's URL, so both URLs must map to equal locations or the not-null check fails.
   */
  private final Map sshCredentials;
  private final Map simpleCredentials;
  private final Map sslCredentials;
  private final Map usernameCredentials;

  public SvnAuthManager(CredentialProvider credentialProvider, boolean cacheRoots) {
    this.credentialProvider = credentialProvider;
    this.cacheRoots = cacheRoots;
    this.sshCredentials = new HashMap();
    this.simpleCredentials = new HashMap();
    this.sslCredentials = new HashMap();
    this.usernameCredentials = new HashMap();
  }

  /**
   * The passed provider is dropped, so SVNKit-supplied providers are never consulted.
   */
  public void setAuthenticationProvider(ISVNAuthenticationProvider provider) {
    // Credentials are supplied by the credential provider instead
  }

  public ISVNProxyManager getProxyManager(SVNURL url) {
    Preconditions.log().debug("Requesting proxy-manager for " + url);
    return new ProxyManager(credentialProvider, SvnLocation.fromUrl(url));
  }

  public TrustManager getTrustManager(SVNURL url) {
    Preconditions.log().debug("Requesting trust-manager for " + url);
    return new TrustManagerImpl(SvnLocation.fromUrl(url), credentialProvider);
  }

  /**
   * Passing true tells the provider this is the start of a new attempt sequence for this kind and
   * realm.
   */
  public SVNAuthentication getFirstAuthentication(String kind, String realm, SVNURL url) throws SVNException {
    Preconditions.log().debug("Requesting first '" + kind + "' authentication for " + url + " (" + realm + ")");
    SVNAuthentication authentication = fetchAuthentication(kind, realm, url, true);
    Preconditions.log().debug(" ... authentication is: " + describeAuthentication(authentication));
    return authentication;
  }

  /**
   * Passing false marks a retry after SVNKit saw the previous credential rejected.
   */
  public SVNAuthentication getNextAuthentication(String kind, String realm, SVNURL url) throws SVNException {
    Preconditions.log().debug("Requesting next '" + kind + "' authentication for " + url + " (" + realm + ")");
    SVNAuthentication authentication = fetchAuthentication(kind, realm, url, false);
    Preconditions.log().debug(" ... authentication is: " + describeAuthentication(authentication));
    return authentication;
  }

  /**
   * On rejection the errorMessage text goes to the provider; on acceptance null is passed instead,
   * and errorMessage is not read at all.
   */
  public void acknowledgeAuthentication(boolean accepted, String kind, String realm, SVNErrorMessage errorMessage, SVNAuthentication authentication) throws SVNException {
    Preconditions.log().debug("Acknowledging '" + kind + "' authentication for " + realm + ": " + accepted);
    SVNURL url = authentication.getURL();
    Preconditions.checkNotNull(url);
    SvnLocation location = SvnLocation.fromUrl(url);
    if ("svn.ssh".equals(kind)) {
      SshCredential credential = (SshCredential)this.sshCredentials.get(location);
      // A credential for this location must have been fetched beforehand.
      Preconditions.checkNotNull(credential);
      this.credentialProvider.acknowledgeSshCredential(location, realm, credential, accepted ? null : errorMessage.getMessage());
    } else if ("svn.simple".equals(kind)) {
      SimpleCredential simpleCredential = (SimpleCredential)this.simpleCredentials.get(location);
      Preconditions.checkNotNull(simpleCredential);
      this.credentialProvider.acknowledgeSimpleCredential(location, realm, simpleCredential, accepted ? null : errorMessage.getMessage());
      // Root caching runs only for the username/password and username-only kinds, never for SSH or
      // SSL passphrase logins.
      cacheRepositoryRoot(url, realm, accepted);
    } else if ("svn.username".equals(kind)) {
      UsernameCredential usernameCredential = (UsernameCredential)this.usernameCredentials.get(location);
      Preconditions.checkNotNull(usernameCredential);
      this.credentialProvider.acknowledgeUsernameCredential(location, usernameCredential, accepted ? null : errorMessage.getMessage());
      cacheRepositoryRoot(url, realm, accepted);
    } else if ("svn.ssl.client-passphrase".equals(kind)) {
      SslCredential sslCredential = (SslCredential)this.sslCredentials.get(location);
      Preconditions.checkNotNull(sslCredential);
      this.credentialProvider.acknowledgeSslCredential(location, realm, sslCredential, accepted ? null : errorMessage.getMessage());
    } else {
      // Any kind outside the four handled ones fails hard rather than being ignored.
      throw new InternalError();
    }
  }

  public void acknowledgeTrustManager(TrustManager trustManager) {
    Preconditions.log().debug("Acknowledge trust-manager " + trustManager);
  }

  public boolean isAuthenticationForced() {
    return false;
  }

  public int getReadTimeout(SVNRepository repository) {
    // 60 * 60000 milliseconds is 3,600,000 ms, one hour; the connect timeout below uses the same
    // value.
    return 60 * 60000;
  }

  public int getConnectTimeout(SVNRepository repository) {
    return 60 * 60000;
  }

  /**
   * Maps the SVNKit kind string to the matching provider call and SVNKit authentication type; a
   * null credential from the provider becomes SVNCancelException, which aborts the operation
   * instead of trying again.
   */
  private SVNAuthentication fetchAuthentication(String kind, String realm, SVNURL url, boolean firstAttempt) throws SVNException {
    SvnLocation location = SvnLocation.fromUrl(url);
    // Call appropriate authentication based on kind and return SVNKit instance
    if ("svn.ssh".equals(kind)) {
      // SshCredential
      SshCredential credential = this.credentialProvider.getSshCredential(location, realm, firstAttempt);
      if (credential == null) {
        throw new SVNCancelException();
      }
      // Replaces any earlier credential for this location; acknowledgement reads it back.
      this.sshCredentials.put(location, credential);
      if (credential instanceof SshPasswordCredential) {
        // The port comes from the request URL, so an svn+ssh URL with an explicit port connects
        // there.
        return new SVNSSHAuthentication(credential.getName(), ((SshPasswordCredential)credential).getPassword(), url.getPort(), false, url, false);
      } else if (credential instanceof SshKeyCredential) {
        return new SVNSSHAuthentication(credential.getName(), ((SshKeyCredential)credential).getKeyFile(), ((SshKeyCredential)credential).getPassphrase(), url.getPort(), false, url, false);
      }

      // Reached only for an SshCredential that is neither the password nor the key-file subtype.
      throw new InternalError();

    } else if ("svn.simple".equals(kind)) {
      // Simple Credential: username/password
      SimpleCredential simpleCredential = this.credentialProvider.getSimpleCredential(location, realm, firstAttempt);
      if (simpleCredential == null) {
        throw new SVNCancelException();
      }
      this.simpleCredentials.put(location, simpleCredential);
      return new SVNPasswordAuthentication(simpleCredential.getUserName(), simpleCredential.getPassword(), false, url, false);
    } else if ("svn.username".equals(kind)) {
      // Username only
      UsernameCredential usernameCredential = this.credentialProvider.getUsernameCredential(location, firstAttempt);
      if (usernameCredential == null) {
        throw new SVNCancelException();
      }
      this.usernameCredentials.put(location, usernameCredential);
      return new SVNUserNameAuthentication(usernameCredential.getUserName(), false, url, false);
    } else if ("svn.ssl.client-passphrase".equals(kind)) {
      // Ssl Credential
      SslCredential sslCredential = this.credentialProvider.getSslCredential(location, realm, firstAttempt);
      if (sslCredential == null) {
        throw new SVNCancelException();
      }
      this.sslCredentials.put(location, sslCredential);
      return new SVNSSLAuthentication(sslCredential.getCertificateFile(), sslCredential.getPassword(), false, url, false);
    } else {
      throw new InternalError();
    }
  }

  private void cacheRepositoryRoot(SVNURL url, String realm, boolean accepted) throws SVNException {
    if (accepted && this.cacheRoots) {
      SVNURL root;
      synchronized (repositoryRootCache) {
        // Check existing
        for (SVNURL cachedRoot : (Collection<SVNURL>) repositoryRootCache.values()) {
          if (SVNURLUtil.getRelativeURL(cachedRoot, url, true).length() <= 0 && !cachedRoot.equals(url)) {
            continue;
          }
          return;
        }

        // Add if doesn't exist
        root = fetchRepositoryRoot(url);
        // Keyed by the accepted URL, but later checks compare against the stored root values, so
        // any URL under that root is skipped.
        repositoryRootCache.put(url, root);
      }

      this.credentialProvider.setRepositoryRoot(SvnLocation.fromUrl(url), realm, SvnLocation.fromUrl(root));
    }

  }

  /**
   * Opens a separate session to ask the server for the root; the session is closed in finally even
   * when the lookup throws, and the exception propagates to the acknowledging caller.
   */
  private SVNURL fetchRepositoryRoot(SVNURL url) throws SVNException {
    SVNRepository session = SVNRepositoryFactory.create(url);

    SVNURL root;
    try {
      // A fresh manager with root caching off still serves credentials from the same provider, but
      // its own acknowledgements cannot start another root lookup.
      session.setAuthenticationManager(new SvnAuthManager(this.credentialProvider, false));
      // Passing true forces the root to be queried from the server rather than taken from a
      // locally known value.
      root = session.getRepositoryRoot(true);
    } finally {
      session.closeSession();
    }

    return root;
  }

  /**
   * Builds a log string that never shows secrets: passwords and passphrases appear only as <set>
   * or <unset>, with whitespace-only values counted as unset, and key or certificate files count
   * as set only if they exist as regular files.
   */
  private static String describeAuthentication(SVNAuthentication authentication) {
    if (authentication == null) {
      return "NULL";
    } else {
      StringBuilder b = new StringBuilder();
      b.append("kind=" + authentication.getKind());
      b.append(";");
      b.append("url=" + authentication.getURL());
      b.append(";");
      b.append("user=" + authentication.getUserName());
      if (authentication instanceof SVNPasswordAuthentication) {
        SVNPasswordAuthentication passwordAuth = (SVNPasswordAuthentication)authentication;
        b.append(";");
        String password = passwordAuth.getPassword();
        b.append("password=" + (password != null && password.trim().length() > 0?"<set>":"<unset>"));
      } else if (authentication instanceof SVNSSHAuthentication) {
        SVNSSHAuthentication sshAuth = (SVNSSHAuthentication)authentication;
        int portNumber = sshAuth.getPortNumber();
        b.append(";");
        b.append("port=" + portNumber);
        String password = sshAuth.getPassword();
        b.append(";");
        b.append("password=" + (password != null && password.trim().length() > 0?"<set>":"<unset>"));
        String passphrase = sshAuth.getPassphrase();
        b.append(";");
        b.append("passphrase=" + (passphrase != null && passphrase.trim().length() > 0?"<set>":"<unset>"));
        File privateKeyFile = sshAuth.getPrivateKeyFile();
        b.append(";");
        b.append("privateKeyFile=" + (privateKeyFile != null && privateKeyFile.isFile()?"<set>":"<unset>"));
      } else if (authentication instanceof SVNSSLAuthentication) {
        SVNSSLAuthentication sslAuth = (SVNSSLAuthentication)authentication;
        String sslKind = sslAuth.getSSLKind();
        b.append(";");
        b.append("sslKind=" + sslKind);
        String alias = sslAuth.getAlias();
        b.append(";");
        b.append("alias=" + alias);
        String password = sslAuth.getPassword();
        b.append(";");
        b.append("password=" + (password != null && password.trim().length() > 0?"<set>":"<unset>"));
        File certificateFile = sslAuth.getCertificateFile();
        b.append(";");
        b.append("certificateFile=" + (certificateFile != null && certificateFile.isFile()?"<set>":"<unset>"));
      }

      return b.toString();
    }
  }
}
