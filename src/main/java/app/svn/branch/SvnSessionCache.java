/*
 * Hands out SVNKit repository sessions for one credential provider. Each session gets a new
 * SvnAuthManager for that provider and the bridge's shared canceller. A session asked for as
 * cached is created once per URL string and returned again on later calls until clear closes them
 * all. An uncached session is never remembered, so its caller must close it. Both public methods
 * are synchronized, so the map is only read or changed under the instance lock.
 */
package app.svn.branch;

import app.backup.sync.SvnLocation;
import app.backup.sync.CredentialProvider;
import app.process.errors.RepositoryException;

import java.util.HashMap;
import java.util.Map;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

/**
 * The svn sessions of one CredentialProvider. Sessions authenticate through SvnAuthManager; cached
 * ones are kept per URL until clear, the others are closed by their caller.
 */
public class SvnSessionCache {
    static {
        // Registers the http(s), svn and file protocol factories once, when the class loads, so
        // SVNRepositoryFactory.create can open URLs of any of these schemes.
        DAVRepositoryFactory.setup();
        SVNRepositoryFactoryImpl.setup();
        FSRepositoryFactory.setup();
    }

    private final CredentialProvider provider;
    private final Map<String, SVNRepository> sessions = new HashMap<String, SVNRepository>();

    private SvnSessionCache(CredentialProvider provider) {
        // A null provider falls back to CredentialProvider.DEFAULT, so provider is never null
        // afterwards.
        this.provider = provider == null ? CredentialProvider.DEFAULT : provider;
    }

    public static SvnSessionCache forProvider(CredentialProvider provider) {
        return new SvnSessionCache(provider);
    }

    public synchronized SVNRepository openRepository(SvnLocation url, boolean cached) {
        // The key is url.toString(): two locations with the same string share one cached session,
        // and an uncached request skips the lookup altogether.
        SVNRepository session = cached ? sessions.get(url.toString()) : null;
        if (session != null) {
            return session;
        }
        try {
            session = SVNRepositoryFactory.create(url.toSvnUrl());
        } catch (SVNException e) {
            // The checked SVNException is rethrown wrapped as a RepositoryException.
            throw RepositoryException.wrap(e);
        }
        session.setAuthenticationManager(new SvnAuthManager(provider, true));
        session.setCanceller(GitSvnBridge2.canceller);
        if (cached) {
            sessions.put(url.toString(), session);
        }
        return session;
    }

    public synchronized void clear() {
        for (SVNRepository session : sessions.values()) {
            // Sessions are closed before the map is emptied; a session taken from the cache
            // earlier must not be used after clear.
            session.closeSession();
        }
        sessions.clear();
    }
}
