package app.svn.branch;

import java.util.Arrays;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNMergeRange;
import org.tmatesoft.svn.core.SVNMergeRangeList;

/**
 * Merge-info range lists in their canonical form: sorted, with overlapping and adjacent ranges
 * joined.
 */
class MergeRangeLists {
	/**
	 * @param ranges ranges in any order; left unchanged
	 * @param extra a range list to merge into the result, or null for none
	 */
	@SneakyThrows
	static SVNMergeRangeList normalize(SVNMergeRangeList ranges, SVNMergeRangeList extra) {
		SVNMergeRange[] sorted = ranges.dup().getRanges();
		Arrays.sort(sorted);
		SVNMergeRangeList result = new SVNMergeRangeList(new SVNMergeRange[0]).merge(new SVNMergeRangeList(sorted));
		return extra == null ? result : result.merge(extra);
	}
}
