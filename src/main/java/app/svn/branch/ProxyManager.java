/*
 * Resolves the HTTP proxy for one svn location once, in the constructor, by asking the JVM's
 * default ProxySelector about the location's URL, and hands host, port and login to SVNKit through
 * the getters. The login is requested from the JVM's Authenticator only when a user name or
 * password is first asked for, and is then cached in the login field.
 */
package app.svn.branch;

import app.backup.sync.SvnLocation;
import app.backup.sync.CredentialProvider;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;

import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.auth.ISVNProxyManager;

/**
 * The HTTP proxy for one svn location, as the JVM's ProxySelector chooses it (http.proxyHost and
 * the like); the proxy login comes from the JVM's Authenticator. No host means a direct connection.
 */
class ProxyManager implements ISVNProxyManager {
  private final SvnLocation location;
  private final InetSocketAddress proxy;
  private PasswordAuthentication login;

  ProxyManager(CredentialProvider credentialProvider, SvnLocation location) {
    this.location = location;
    InetSocketAddress found = null;
    // The first HTTP entry with a socket address wins; DIRECT or SOCKS entries are skipped, so
    // with none found the host is null and the port -1.
    for (Proxy p : ProxySelector.getDefault().select(URI.create(location.toSvnUrl().toString()))) {
      if (p.type() == Proxy.Type.HTTP && p.address() instanceof InetSocketAddress) {
        found = (InetSocketAddress) p.address();
        break;
      }
    }
    this.proxy = found;
  }

  public String getProxyHost() {
    return proxy == null ? null : proxy.getHostString();
  }

  public int getProxyPort() {
    return proxy == null ? -1 : proxy.getPort();
  }

  public String getProxyUserName() {
    PasswordAuthentication a = login();
    return a == null ? null : a.getUserName();
  }

  public String getProxyPassword() {
    PasswordAuthentication a = login();
    return a == null ? null : new String(a.getPassword());
  }

  public void acknowledgeProxyContext(boolean accepted, SVNErrorMessage errorMessage) {
    Preconditions.log().debug("Proxy " + proxy + " for " + location + (accepted ? " accepted" : " failed: " + errorMessage));
  }

  private PasswordAuthentication login() {
    // A null answer from the Authenticator is not cached, so the next call asks again; without a
    // proxy nothing is asked.
    if (login == null && proxy != null) {
      login = Authenticator.requestPasswordAuthentication(proxy.getHostString(), null, proxy.getPort(),
          location.toSvnUrl().getProtocol(), "svn proxy", null, null, Authenticator.RequestorType.PROXY);
    }
    return login;
  }
}
