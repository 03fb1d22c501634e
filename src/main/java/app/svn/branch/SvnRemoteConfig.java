/*
 * Holds one Subversion remote's settings, namely its name, URL provider, optional UUID rewrite,
 * branch layout and read-only flag. The config-store constructor reads the keys rewriteUUID,
 * fetch, branches, tags and additional-branches from section module, subsection remote name, and
 * saveConfig writes the same keys back there. A missing or empty value reads as null, and a null
 * value is saved by unsetting its key. The URL provider is loaded and saved through the
 * repository, not through these keys.
 */
package app.svn.branch;

import app.backup.sync.BranchPattern;
import app.backup.sync.SvnLocation;
import app.backup.sync.RemoteName;
import app.process.errors.RepositoryException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

import lombok.SneakyThrows;

/**
 * Config section for a remote Subversion repository in Git-SVN config model. Includes:
 * <ul>
 *     <li><b>url</b> - URL to the Subversion repository</li>
 *     <li><b>rewriteUUID</b> (optional) - UUID to put in the history instead of the original</li>
 *     <li>Branch configuration</li>
 * </ul>
 *
 */
public class SvnRemoteConfig {
	
	/**
	 * Joins the additional-branches patterns into one value. For example, patterns A and B are
	 * stored as "A;B".
	 */
	private static final char LIST_SEPARATOR=';';

	private final RemoteName remoteName;
	private final UrlProvider provider;
	private final String rewriteUuid;
	private final BranchLayout branchConfig;
	/**
	 * Set only by the constructors; saveConfig does not write this flag.
	 */
	private final boolean readOnly;
	
	/**
	 * Takes url before remoteName, the reverse of the matching constructor.
	 */
	public static SvnRemoteConfig create(SvnLocation url, RemoteName remoteName, BranchLayout branches, SvnLocation baseUrl, String uuid, boolean readonly) {
		return new SvnRemoteConfig(remoteName, url, branches, baseUrl, uuid, readonly);
	}
	public static SvnRemoteConfig create(SvnLocation url, RemoteName remoteName, BranchLayout branches, boolean readonly) {
		// The base URL and UUID are null, so getEffectiveUrl falls back to the root URL and
		// saveConfig unsets rewriteUUID.
		return new SvnRemoteConfig(remoteName, url, branches, null, null, readonly);
	}
	
	/**
	 * The read-only flag defaults to false.
	 */
	public SvnRemoteConfig(GitSvnBridge2 repo, RemoteName remoteName, ConfigStore config, String module) {
		this(repo, remoteName, config, module, false);
	}
	/**
	 * Reads every key from the subsection named by remoteName.toString() under the module section.
	 * Ends with validateBranches, so intersecting bindings fail construction. The provider-based
	 * constructor does not validate.
	 */
	public SvnRemoteConfig(GitSvnBridge2 repo, RemoteName remoteName, ConfigStore config, String module, boolean readOnly) {
		// This must be assigned first, because createProvider and readParam use remoteName as the
		// config subsection name.
		this.remoteName=remoteName;
		this.provider=createProvider(repo, config, module);
		this.rewriteUuid=readParam(config, module, "rewriteUUID", false);
		
		// A missing or empty key gives a null pattern for that part of the layout.
		final BranchPattern trunk=readBranch(config, module, "fetch");
		final BranchPattern branches=readBranch(config, module, "branches");
		final BranchPattern tags=readBranch(config, module, "tags");
		
		// This is null, not an empty list, when the key is missing or empty.
		final List<BranchPattern> extra=readBranchList(config, module, "additional-branches");
		
		this.branchConfig=new BranchLayout(trunk, branches, tags, extra);
		
		this.readOnly=readOnly;
		
		validateBranches(branchConfig);
	}
	public SvnRemoteConfig(RemoteName remoteName, UrlProvider provider, BranchLayout branches, String uuid, boolean readonly) {
		this.remoteName=remoteName;
		this.provider=provider;
		this.branchConfig=branches;
		this.rewriteUuid=uuid;
		this.readOnly=readonly;
	}	
	public SvnRemoteConfig(RemoteName remoteName, SvnLocation url, BranchLayout branches, SvnLocation baseUrl, String uuid, boolean readonly) {
		// Wraps both URLs in a DefaultUrlProvider, which is the provider type relocateTo accepts.
		this(remoteName, new DefaultUrlProvider(url, baseUrl), branches, uuid, readonly);
	}
	
	public RemoteName getRemoteName() {
		return this.remoteName;
	}
	public SvnLocation getRootUrl() {
		return getProvider().getRootUrl();
	}
	public SvnLocation getBaseUrl() {
		return getProvider().getBaseUrl();
	}
	public String getRewriteUuid() {
		return this.rewriteUuid;
	}
	public BranchLayout getBranchConfig() {
		return this.branchConfig;
	}
	public SvnLocation getEffectiveUrl() {
		// The base URL takes precedence; the root URL is used only when the provider has no base
		// URL.
		SvnLocation url=getBaseUrl();
		if (url==null) url=getRootUrl();
		return url;
	}
	public SvnLocation getEffectiveRoot() {
		// SvnId compares its normalized URL against this normalized root when matching configs and
		// branches.
		return getEffectiveUrl().normalize();
	}
	public boolean isReadOnly() {
		return readOnly;
	}
	
	public UrlProvider getProvider() {
		return this.provider;
	}
	
	private UrlProvider createProvider(GitSvnBridge2 repo, ConfigStore config, String module) {
		return repo.findUrlProvider(config, module, this.remoteName.toString());
	}
	
	public SvnRemoteConfig relocateTo(GitSvnBridge2 repo) {
		// Only DefaultUrlProvider providers are accepted; the same instance is returned unchanged.
		if (!(getProvider() instanceof DefaultUrlProvider)) throw new UnsupportedOperationException("Unable to move remote config to another repository: only detaul SVN URL providers are supported");
		return this;
	}
	
	public void saveConfig(GitSvnBridge2 repo, ConfigStore config, String module) {
		saveProvider(repo, config, module);
		// A null UUID unsets the key instead of leaving an earlier value in place.
		if (this.rewriteUuid!=null) writeParam(config, module, "rewriteUUID", this.rewriteUuid); else removeParam(config, module, "rewriteUUID");
		writeBranch(config, module, "fetch", this.branchConfig.getTrunk());
		writeBranch(config, module, "branches", this.branchConfig.getBranches());
		writeBranch(config, module, "tags", this.branchConfig.getTags());
		writeBranchList(config, module, "additional-branches", branchConfig.getExtraPatterns());
	}
	
	private void saveProvider(GitSvnBridge2 repo, ConfigStore config, String module) {
		repo.saveUrlProvider(config, module, this.remoteName.toString(), getProvider());
	}
		
	private void removeParam(ConfigStore config, String module, String name) {
		config.unset(module, this.remoteName.toString(), name);
	}
	private void writeParam(ConfigStore config, String module, String name, String value) {
		config.setString(module, this.remoteName.toString(), name, value);
	}
	private void writeBranch(ConfigStore config, String module, String name, BranchPattern pattern) {
		// A null pattern unsets the key, which readBranch reads back as null.
		if (pattern==null) removeParam(config, module, name); else writeParam(config, module, name, pattern.toString());
	}
	private void writeBranchList(ConfigStore config, String module, String name, Collection<BranchPattern> branches) {
		// A null or empty list unsets the key. Because readBranchList returns null for a missing
		// key, an empty list saved here reads back as null.
		if (branches == null || branches.isEmpty()) {
			removeParam(config, module, name);
			return;
		} 

		StringBuilder b=new StringBuilder();
		for(BranchPattern branch : branches) {
			b.append(branch.toString())
				.append(LIST_SEPARATOR);
		}
		final String string=b.toString();
		// Drops the trailing separator, turning "A;B;" into "A;B".
		final String result =  string.substring(0, string.length()-1);
		writeParam(config, module, name, result);
	}
	@SneakyThrows
	private String readParam(ConfigStore config, String mod, String var, boolean mandatory) {
		String s=config.getString(mod, this.remoteName.toString(), var);
		// When mandatory is false, a missing key returns null. Otherwise the checked
		// RepositoryException escapes through SneakyThrows without being declared.
		if (mandatory && s==null) throw new RepositoryException("Missing parameter of svn-remote " + mod + ": " + var);
		return s;
	}
	private BranchPattern readBranch(ConfigStore config, String mod, String var) {
		String s=readParam(config, mod, var, false);
		return s==null || s.length()==0 ? null : new BranchPattern(s);
	}
	private List<BranchPattern> readBranchList(ConfigStore config, String mod, String var) {
		String s=readParam(config, mod, var, false);
		if (s==null || s.length()==0) return null;
		
		final List<BranchPattern> list = new ArrayList<BranchPattern>();
		// StringTokenizer skips empty tokens between separators, so "A;;B" yields two patterns.
		StringTokenizer t=new StringTokenizer(s, new StringBuilder().append(LIST_SEPARATOR).toString(), false);
		while(t.hasMoreTokens()) {
			list.add(new BranchPattern(t.nextToken()));
		}
		return list;
	}
	
	@SneakyThrows
	private static void validateBranches(BranchLayout config) {
		// A non-null result names its first two elements as the intersecting bindings, and
		// construction then fails with an undeclared RepositoryException.
		BranchPattern[] pair=config.findAmbiguousPair();
		if (pair!=null) throw new RepositoryException("Cannot parse repository config: branch bindings " + pair[0] + " and " + pair[1] + " intersect"); 
	}
}
