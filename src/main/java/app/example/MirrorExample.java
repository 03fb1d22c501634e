/*
 * Opens the mirror repository in the given directory, configures one svn remote for the URL with
 * the standard trunk/branches/tags layout, fetches it with a GluedFetcher, then prints each ref
 * that listRefs returns. The steps must run in this order: the remote has to be initialized before
 * the fetch, and the printed revisions come from the svn metadata the fetch stored.
 */
package app.example;

import app.backup.sync.AutoCrlfSetting;
import app.backup.sync.SvnLocation;
import app.backup.sync.CredentialProvider;
import app.backup.sync.GitObjectId;
import app.backup.sync.GluedFetcher;
import app.backup.sync.OptionsSource;
import app.backup.sync.RemoteName;
import app.backup.sync.ProgressMonitor;
import app.backup.sync.RefName;
import app.svn.branch.BranchLayout;
import app.svn.branch.GitSvnBridge;
import app.svn.branch.GitSvnBridge2;
import app.svn.branch.SvnId;
import app.svn.branch.SvnRemoteConfig;

import java.io.File;

import org.tmatesoft.svn.core.SVNURL;

/**
 * Mirrors a Subversion repository with a trunk/branches/tags layout into a git repository, then
 * prints each ref with its commit id and svn revision.
 * Usage: MirrorExample SVN_URL DIRECTORY
 */
public class MirrorExample {
    public static void main(String[] args) throws Exception {
        // Any argument count other than two prints the usage line and exits with status 2 before
        // anything is opened.
        if (args.length != 2) {
            System.err.println("usage: MirrorExample SVN_URL DIRECTORY");
            System.exit(2);
        }
        GitSvnBridge2 bridge = GitSvnBridge2.openRepository(new File(args[1]), CredentialProvider.DEFAULT, OptionsSource.DEFAULT);
        SVNURL url = SVNURL.parseURIEncoded(args[0]);
        bridge.initialize(SvnRemoteConfig.create(SvnLocation.fromUrl(url), RemoteName.DEFAULT, BranchLayout.STANDARD, false),
                false, false, null, AutoCrlfSetting.DEFAULT);
        // The fetch runs against the default remote, the one that the initialize call above
        // configured.
        new GluedFetcher(bridge, RemoteName.DEFAULT, new GitSvnBridge((String) null)).run(ProgressMonitor.DEFAULT);
        for (Object each : bridge.listRefs()) {
            RefName ref = (RefName) each;
            GitObjectId id = bridge.findObject(ref);
            // A ref with no object prints "null" as its id. A commit without svn metadata prints
            // without the revision part, so a line reads like "refs/remotes/trunk <id> r42" only
            // when both are known.
            SvnId svn = id == null ? null : bridge.getMetadataStore().loadMetadata(id);
            System.out.println(ref.getName() + " " + id + (svn == null ? "" : " r" + svn.getRevision()));
        }
        bridge.close();
    }
}
