package app.svn.edit;

import app.backup.sync.FilePath;

import java.util.List;

public interface RangeResolver {
  public static final RangeResolver DEFAULT_RESOLVER = new DefaultParentResolver();
  public static final RangeResolver SECONDARY_RESOLVER = new SecondaryParentResolver();

  List findMergeRange(FilePath targetTip, FilePath sourceStart, List candidates);

}
