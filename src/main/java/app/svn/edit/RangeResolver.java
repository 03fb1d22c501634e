package app.svn.edit;

import app.backup.sync.FilePath;

import java.util.List;

public interface RangeResolver {
  public static final RangeResolver DEFAULT_RESOLVER = new DefaultRangeResolver();
  public static final RangeResolver SECONDARY_RESOLVER = new SecondaryRangeResolver();

  List findMergeRange(FilePath targetTip, FilePath sourceStart, List candidates);

}
