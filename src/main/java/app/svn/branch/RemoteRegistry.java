/*
 * Holds the Subversion remotes by RemoteName, read from three sections: svn-remote through the
 * ConfigReader, and svn-git-remote and hidden-remote through the FetchState, the last as
 * read-only. svnMode, set when any svn-remote exists, rules out svn-git-remote entries and decides
 * where writable remotes are saved. A name found in more than one section keeps the config from
 * the section loaded last, and after loading, any two remotes whose branch patterns intersect make
 * loading fail.
 */
package app.svn.branch;

import app.backup.sync.BranchPattern;
import app.backup.sync.RemoteName;
import app.process.errors.RepositoryException;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

public class RemoteRegistry {
	public static final String HIDDEN_REMOTE = "hidden-remote";
	public static final String SVN_REMOTE = "svn-remote";
	public static final String SVN_GIT_REMOTE = "svn-git-remote";
	public static final String SVN_REMOTE_SETTINGS = "svn-remote-settings";

	private Map remotes = new HashMap();
	/**
	 * load only ever sets this to true, so a value set earlier stays when no svn-remote section
	 * exists.
	 */
	private boolean svnMode = false;

	public RemoteRegistry() {
	}

	public Collection getRemotes() {
		// Both this and getRemoteNames return live views of the map.
		return remotes.values();
	}

	public Collection getVisibleRemotes() {
		// A copy with read-only remotes removed; changing it leaves the registry untouched.
		Collection ret = new HashSet(remotes.values());
		for (Iterator i = ret.iterator(); i.hasNext();) {
			SvnRemoteConfig r = (SvnRemoteConfig) i.next();
			if (r.isReadOnly()) {
				i.remove();
			}
		}
		return ret;
	}

	public Set getRemoteNames() {
		return remotes.keySet();
	}

	public boolean isSvnMode() {
		return svnMode;
	}

	public void setSvnMode(boolean svnMode) {
		this.svnMode = svnMode;
	}

	public String getRemoteSectionName() {
		return svnMode ? SVN_REMOTE : SVN_GIT_REMOTE;
	}

	public void load(GitSvnBridge2 repository, ConfigReader configReader, FetchState fetchState) {
		// svn-remote sections load first because they set svnMode, which the svn-git-remote check
		// reads.
		remotes.clear();
		loadSvnRemotes(repository, configReader);
		loadGitSvnRemotes(repository, fetchState);
		loadHiddenRemotes(repository, fetchState);
		checkBindingConflicts(remotes);
	}

	public void save(GitSvnBridge2 repository, ConfigReader configReader, FetchState fetchState) {
		for (Iterator it = remotes.values().iterator(); it.hasNext();) {
			SvnRemoteConfig remote = (SvnRemoteConfig) it.next();
			// Read-only remotes go back to hidden-remote in the FetchState; writable ones go to
			// svn-git-remote there, or to svn-remote in the ConfigReader in svnMode. Both stores
			// are saved after every remote.
			if (remote.isReadOnly()) {
				remote.saveConfig(repository, fetchState, HIDDEN_REMOTE);
			} else if (!svnMode) {
				remote.saveConfig(repository, fetchState, SVN_GIT_REMOTE);
			} else {
				remote.saveConfig(repository, configReader, SVN_REMOTE);
			}
		}
		configReader.save();
		fetchState.save();
	}

	public void addRemote(SvnRemoteConfig config) {
		// A remote with the same name is replaced.
		remotes.put(config.getRemoteName(), config);
	}

	@SneakyThrows
	public SvnRemoteConfig getRemote(RemoteName name) {
		SvnRemoteConfig remoteConfig = findRemote(name);

		// Unknown names fail with a RepositoryException, unlike findRemote, which returns null.
		if (remoteConfig == null) {
			throw new RepositoryException("No such remote " + name);
		}
		return remoteConfig;
	}

	public SvnRemoteConfig findRemote(RemoteName name) {
		return (SvnRemoteConfig) remotes.get(name);
	}

	public void removeRemote(ConfigStore config, String section, RemoteName name) {
		// The section is unset in config, but config is not saved here.
		config.unsetSection(section, name.toString());
		remotes.remove(name);
	}

	private void checkBindingConflicts(Map remotes) {
		// Every ordered pair of distinct remotes is checked, so each pair is seen twice; patterns
		// within one remote are not compared.
		for (Iterator i = remotes.entrySet().iterator(); i.hasNext();) {
			Map.Entry en = (Map.Entry) i.next();

			SvnRemoteConfig thisConfig = (SvnRemoteConfig) en.getValue();
			BranchLayout thisLayout = thisConfig.getBranchConfig();

			for (Iterator j = remotes.entrySet().iterator(); j.hasNext();) {
				Map.Entry enj = (Map.Entry) j.next();
				SvnRemoteConfig otherConfig = (SvnRemoteConfig) enj.getValue();

				if (thisConfig.getRemoteName().equals(otherConfig.getRemoteName())) {
					continue;
				}

				BranchLayout otherLayout = otherConfig.getBranchConfig();
				checkConflict(thisLayout, otherLayout);
			}
		}
	}

	@SneakyThrows
	private void checkConflict(BranchLayout thisLayout, BranchLayout otherLayout) {
		for (Iterator ti = thisLayout.getAllPatterns().iterator(); ti.hasNext();) {
			BranchPattern thisBind = (BranchPattern) ti.next();

			for (Iterator to = otherLayout.getAllPatterns().iterator(); to.hasNext();) {
				BranchPattern otherBind = (BranchPattern) to.next();
				// The first intersecting pair stops loading with a RepositoryException.
				if (thisBind.intersects(otherBind)) {
					throw new RepositoryException("Cannot parse repository config: " + "branch bindings "
							+ thisBind + " and " + otherBind + " have intersecting patterns for remote branches");
				}

			}
		}
	}

	private Map loadSvnRemotes(GitSvnBridge2 repository, ConfigReader configReader) {
		configReader.load();
		if (configReader.getSubsectionNames(SVN_REMOTE).size() > 0) {
			svnMode = true;
		}
		return loadRemotes(repository, configReader, SVN_REMOTE, false);
	}

	@SneakyThrows
	private Map loadGitSvnRemotes(GitSvnBridge2 repository, FetchState config) {
		if (svnMode && config.getSubsectionNames(RemoteRegistry.SVN_GIT_REMOTE).size() > 0) {
			throw new RepositoryException("Repository can't be in git-svn -compatible and "
					+ "-incompatible modes simultaneously, check the configuration");
		}
		return loadRemotes(repository, config, RemoteRegistry.SVN_GIT_REMOTE, false);
	}

	private Map loadHiddenRemotes(GitSvnBridge2 repository, FetchState fetchState) {
		return loadRemotes(repository, fetchState, RemoteRegistry.HIDDEN_REMOTE, true);
	}

	/**
	 * Each subsection name becomes a remote put into the shared map, replacing one of the same
	 * name, and that map is returned.
	 */
	private Map loadRemotes(GitSvnBridge2 repository, ConfigStore configStore, String namespace, boolean isReadOnly) {
		Set remoteNames = configStore.getSubsectionNames(namespace);
		for (Iterator it = remoteNames.iterator(); it.hasNext();) {
			String remoteName = (String) it.next();
			RemoteName name = new RemoteName(remoteName);
			SvnRemoteConfig config = new SvnRemoteConfig(repository, name, configStore, namespace, isReadOnly);
			remotes.put(name, config);
		}
		return remotes;
	}
}
