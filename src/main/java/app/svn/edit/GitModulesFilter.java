package app.svn.edit;

import app.backup.sync.BranchPattern;

/**
 * Skips only a path equal to ".gitmodules", whatever the entry or file flag.
 */
class GitModulesFilter extends PathFilter {
	@Override
	public boolean shouldSkip(BranchPattern entry, String path, boolean isFile) {
		return ".gitmodules".equals(path);
	}

}
