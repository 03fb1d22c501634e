/*
 * Builds SubmoduleEntry values one field at a time. Start from createDefault or fromEntry, chain
 * setters that each return this same builder, and then call build. build rejects a null path or
 * location, then checks that the path is nested under the owner URL and is not empty, and only
 * then constructs the entry.
 */
package app.svn.branch;

import app.backup.sync.BranchPattern;
import app.backup.sync.RemoteName;
import app.process.errors.MetadataException;

import lombok.SneakyThrows;

/**
 * Helper class for easy construction of SubmoduleEntry instances.
 *
 */
public class SubmoduleEntryBuilder {
	private String ownerUrl;
	private String path;
	/**
	 * Starts at -1 from createDefault unless it is set or copied from an entry.
	 */
	private long revision;
	private SubmoduleLocation location;
	private BranchLayout branches;
	private String label;
	private BranchPattern mainBranch;
	private RemoteName remote;
	private boolean enabled;

	/**
	 * Defaults: revision -1, trunk of the initial layout as main branch, default remote,
	 * disabled. Path and location stay null, so build() fails until both are set.
	 */
	public static SubmoduleEntryBuilder createDefault() {
		return new SubmoduleEntryBuilder(null, null, -1, null, BranchLayout.INITIAL.getTrunk(), 
				RemoteName.DEFAULT, BranchLayout.INITIAL, null, false);
	}

	/**
	 * Copies each field of the entry into a new builder. Setters reassign only builder fields, so
	 * later changes leave the given entry's fields alone.
	 */
	public static SubmoduleEntryBuilder fromEntry(SubmoduleEntry entry) {
		return new SubmoduleEntryBuilder(entry.getOwnerUrl(), entry.getPath(), entry.getRevision(), entry.getSvnLocation(), entry.getMainBranch(), 
				entry.getRemoteName(), entry.getBranches(), entry.getLabel(), entry.isEnabled());
	}

	/**
	 * The parameter order matches the SubmoduleEntry constructor that build calls, with mainBranch
	 * and remote placed before branches.
	 */
	private SubmoduleEntryBuilder(String ownerUrl, String path, long revision, SubmoduleLocation location, 
			BranchPattern mainBranch, RemoteName remote, BranchLayout branches, 
			String label, boolean enabled) {
		this.ownerUrl = ownerUrl;
		this.path = path;
		this.revision = revision;
		this.location = location;
		this.mainBranch = mainBranch;
		this.remote = remote;
		this.branches = branches;
		this.label = label;
		this.enabled = enabled;
	}

	public SubmoduleEntryBuilder setOwnerUrl(String ownerUrl) {
		this.ownerUrl = ownerUrl;
		return this;
	}

	public SubmoduleEntryBuilder setMainBranch(BranchPattern mainBranch) {
		this.mainBranch = mainBranch;
		return this;
	}

	public SubmoduleEntryBuilder setBranches(BranchLayout branches) {
		this.branches = branches;
		return this;
	}

	public SubmoduleEntryBuilder setRemoteName(RemoteName remote) {
		this.remote = remote;
		return this;
	}

	public SubmoduleEntryBuilder setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	public SubmoduleEntryBuilder setRevision(long revision) {
		this.revision = revision;
		return this;
	}

	public SubmoduleEntryBuilder setSvnLocation(SubmoduleLocation location) {
		this.location = location;
		return this;
	}

	public SubmoduleEntry build() {
		// Path and location are required; every other field may remain null.
		Preconditions.checkNotNull(path);
		Preconditions.checkNotNull(location);

		// validate runs after the null checks, so path is already non-null when it calls length
		// and isNested.
		validate();
		return new SubmoduleEntry(ownerUrl, path, revision, location, mainBranch, 
				remote, branches, label, enabled);
	}

	public SubmoduleEntryBuilder setPath(String path) {
		this.path = path;
		return this;
	}

	public SubmoduleEntryBuilder setLabel(String label) {
		this.label = label;
		return this;
	}
	
	/**
	 * SneakyThrows lets the checked MetadataException leave build without being declared.
	 */
	@SneakyThrows
	private void validate() {		
		// This check runs only when an owner URL is set. It runs before the empty-path check, so a
		// path that fails it reports the nesting message.
		if (ownerUrl != null && !PathUtils.isNested(path, ownerUrl, true)) throw new MetadataException("\"Path\" " + path + " is not subpath of \"owner\"" + ownerUrl + " config file format");
		if (path.length() == 0) throw new MetadataException("\"Path\" " + path + " cannot be the root path because the repository cannot be its own svn submodule");
	}
}
