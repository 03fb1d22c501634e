package app.svn.branch;

public class RemoteConfigHolder {
	/**
	 * A shared instance for a null config. of(null) returns it, so getConfig can return null.
	 */
	public static RemoteConfigHolder EMPTY = new RemoteConfigHolder();

	private final MergeInfo config;

	public static RemoteConfigHolder of(MergeInfo config) {
		if (config == null) {
			return EMPTY;
		}
		return new RemoteConfigHolder(config);
	}

	private RemoteConfigHolder() {
		config = null;
	}

	private RemoteConfigHolder(MergeInfo config) {
		this.config = config;
	}

	public MergeInfo getConfig() {
		return config;
	}
}
