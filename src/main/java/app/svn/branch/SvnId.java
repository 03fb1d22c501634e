/*
 * Identifies a Subversion location by its normalized URL, a revision and a repository UUID, and
 * resolves it against remote configs. findMatchingConfig picks a config whose effective root
 * contains the URL, and getBranchFor turns the URL's path below that root into a branch pattern.
 */
package app.svn.branch;

import app.backup.sync.BranchPattern;
import app.backup.sync.SvnLocation;

import java.util.Collection;

import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

public class SvnId implements BranchLookup {
	
	private SvnLocation url;
	private long revision;
	private String repositoryUuid;
			
	public SvnId(SvnLocation url, long revision, String repositoryUuid) {
		// The URL is normalized once here, so every lookup compares the normalized form.
		this.url=url.normalize();
		this.revision=revision;
		this.repositoryUuid=repositoryUuid;
	}
	
	public SvnRemoteConfig findMatchingConfig(Collection<SvnRemoteConfig> configs) {
		final String thisUrl=this.url.toString();
		// The first config in iteration order whose root contains the URL wins. If none matches,
		// the result is null.
		for(SvnRemoteConfig config : configs) {
			final String root=config.getEffectiveRoot().toString();
			if (SVNPathUtil.isWithinBasePath(root, thisUrl)) return config; 
		}
		return null;
	}
	
	/**
	 * The config argument is not used; this id's own URL is always returned.
	 */
	public SvnLocation getUrlFor(SvnRemoteConfig config) {
		return getUrl();
	}
	
	public BranchPattern getBranchFor(SvnRemoteConfig config) {
		String prefix=config.getEffectiveRoot().getPath();
		String mount=getUrl().getPath();
		
		// Leading slashes are stripped from both paths so that isAncestor compares them in the
		// same form.
		if (prefix.startsWith("/")) prefix=PathUtils.stripLeadingSlash(prefix);
		if (mount.startsWith("/")) mount=PathUtils.stripLeadingSlash(mount);
		
		// A URL outside the config's root yields null, and no pattern lookup is made.
		if (!SVNPathUtil.isAncestor(prefix, mount)) return null;
		
		final String realPath=PathUtils.relativize(prefix, mount);		
		return (config.getBranchConfig()).findPatternForPath(realPath);
	}
	
	public SvnLocation getUrl() {
		return url;
	}
	public long getRevision()
	{
		return revision;
	}
	public void setRevision(long revision)
	{
		this.revision = revision;
	}
	public String getRepositoryUuid()
	{
		return repositoryUuid;
	}
}
