/*
 * Collects Subversion merge ranges per absolute path under basePath and turns them into a
 * MergeInfo: each path's ranges are put into the reverse of the order they were added, then
 * normalized through MergeRangeLists.
 */
package app.svn.branch;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.tmatesoft.svn.core.SVNMergeRangeList;

public class MergeRangeBuilder {
	private final String basePath;
	private Map rangesByPath;

	public MergeRangeBuilder(String basePath) {
		this.basePath = basePath;
		this.rangesByPath = new HashMap();
	}

	public MergeRangeBuilder addRevision(String path, long revNumber) {
		return addRevisionRange(path, revNumber, revNumber);
	}

	public MergeRangeBuilder addRevisionRange(String path, long from, long to) {
		path = "/" + PathUtils.joinPath(basePath, path);

		// Further ranges for the same path are appended to its existing list.
		SVNMergeRangeList ranges = (SVNMergeRangeList) rangesByPath.get(path);

		if (ranges == null) {
			// Subversion merge ranges exclude their start revision, hence from - 1: revision 5
			// alone becomes 4..5; true marks the range inheritable.
			ranges = new SVNMergeRangeList(from - 1, to, true);
			rangesByPath.put(path, ranges);
		} else {
			ranges.pushRange(from - 1, to, true);
		}
		return this;
	}

	public MergeInfo build() {
		// No ranges at all give null rather than an empty MergeInfo.
		if (rangesByPath.size() == 0) {
			return null;
		}

		rangesByPath = reverseRanges(rangesByPath);
		rangesByPath = normalizeRanges(rangesByPath);
		return new MergeInfo(rangesByPath);
	}

	private static Map reverseRanges(Map rangesByPath) {
		for (Iterator i = rangesByPath.entrySet().iterator(); i.hasNext();) {
			Map.Entry en = (Map.Entry) i.next();
			SVNMergeRangeList ranges = (SVNMergeRangeList) en.getValue();
			List l = ranges.getRangesAsList();
			Collections.reverse(l);
			ranges = SVNMergeRangeList.fromCollection(l);
			en.setValue(ranges);
		}
		return rangesByPath;
	}

	private Map normalizeRanges(Map rangesByPath) {
		for (Iterator i = rangesByPath.entrySet().iterator(); i.hasNext();) {
			Map.Entry en = (Map.Entry) i.next();
			SVNMergeRangeList ranges = (SVNMergeRangeList) en.getValue();
			ranges = MergeRangeLists.normalize(ranges, null);
			en.setValue(ranges);
		}
		return rangesByPath;
	}
}
