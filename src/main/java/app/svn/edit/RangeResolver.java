package app.svn.edit;

import app.backup.sync.GitObjectId;

import java.util.List;

public interface RangeResolver {
  public static final RangeResolver DEFAULT_RESOLVER = new DefaultParentResolver();
  public static final RangeResolver SECONDARY_RESOLVER = new SecondaryParentResolver();

  List findMergeRange(GitObjectId targetTip, GitObjectId sourceStart, List candidates);

}
