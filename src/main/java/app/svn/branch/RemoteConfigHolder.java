package app.svn.branch;

public class RemoteConfigHolder {
	/**
	 * A shared instance for a null merge info. of(null) returns it, so getMergeInfo can return null.
	 */
	public static RemoteConfigHolder EMPTY = new RemoteConfigHolder();

	private final MergeInfo mergeInfo;

	public static RemoteConfigHolder of(MergeInfo mergeInfo) {
		if (mergeInfo == null) {
			return EMPTY;
		}
		return new RemoteConfigHolder(mergeInfo);
	}

	private RemoteConfigHolder() {
		mergeInfo = null;
	}

	private RemoteConfigHolder(MergeInfo mergeInfo) {
		this.mergeInfo = mergeInfo;
	}

	public MergeInfo getMergeInfo() {
		return mergeInfo;
	}
}
