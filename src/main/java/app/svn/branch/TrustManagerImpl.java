/*
 * Checks the certificates of SSL connections to one svn location against the platform's default
 * X509 trust manager, which is looked up once per instance. Client checks and the accepted issuers
 * pass straight through to it. A failed server check is rethrown with the location in its message
 * and the platform's exception as its cause, so the reason for the rejection is kept.
 */
package app.svn.branch;

import app.backup.sync.SvnLocation;
import app.backup.sync.CredentialProvider;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust for the SSL connections to one svn location: certificates are checked against the JVM's
 * default trust store, and a rejection names the location.
 */
public class TrustManagerImpl implements X509TrustManager {
  private final SvnLocation location;
  private final X509TrustManager platform;

  public TrustManagerImpl(SvnLocation location, CredentialProvider credentialProvider) {
    this.location = location;
    // The trust store is loaded here, once per instance, not on every check; a failure to load it
    // surfaces as IllegalStateException from the constructor.
    this.platform = platformTrustManager();
  }

  /** The svn location this trust is for. */
  public SvnLocation getUrl() {
    return location;
  }

  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    platform.checkClientTrusted(chain, authType);
  }

  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    try {
      platform.checkServerTrusted(chain, authType);
    } catch (CertificateException e) {
      // The platform's message and the original exception are both kept, so the rejecting check's
      // detail stays visible.
      throw new CertificateException("Server certificate of " + location + " is not trusted: " + e.getMessage(), e);
    }
  }

  public X509Certificate[] getAcceptedIssuers() {
    return platform.getAcceptedIssuers();
  }

  private static X509TrustManager platformTrustManager() {
    try {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null KeyStore makes the factory use the JVM's default trust store, the one named by
      // javax.net.ssl.trustStore or else the bundled cacerts file.
      factory.init((KeyStore) null);
      // The factory may return managers of other types; the first X509TrustManager in its list is
      // the one used.
      for (TrustManager manager : factory.getTrustManagers()) {
        if (manager instanceof X509TrustManager) {
          return (X509TrustManager) manager;
        }
      }
      throw new IllegalStateException("No X509 trust manager in " + factory.getAlgorithm());
    } catch (GeneralSecurityException e) {
      // GeneralSecurityException covers both an unknown default algorithm and a failing store
      // load; either becomes unchecked, so the constructor declares no checked exception.
      throw new IllegalStateException("Cannot load the default trust store", e);
    }
  }
}
