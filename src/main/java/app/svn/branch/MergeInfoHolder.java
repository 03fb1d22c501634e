package app.svn.branch;

public class MergeInfoHolder {
	/**
	 * A shared instance for a null merge info. of(null) returns it, so getMergeInfo can return null.
	 */
	public static MergeInfoHolder EMPTY = new MergeInfoHolder();

	private final MergeInfo mergeInfo;

	public static MergeInfoHolder of(MergeInfo mergeInfo) {
		if (mergeInfo == null) {
			return EMPTY;
		}
		return new MergeInfoHolder(mergeInfo);
	}

	private MergeInfoHolder() {
		mergeInfo = null;
	}

	private MergeInfoHolder(MergeInfo mergeInfo) {
		this.mergeInfo = mergeInfo;
	}

	public MergeInfo getMergeInfo() {
		return mergeInfo;
	}
}
