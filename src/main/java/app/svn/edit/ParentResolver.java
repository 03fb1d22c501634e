/*
 * Orders the parents of a new commit; the two constants hold the tip-first and the
 * copy-source-first resolvers.
 */
package app.svn.edit;

import app.backup.sync.GitObjectId;

import java.util.List;

public interface ParentResolver {
  public static final ParentResolver DEFAULT_RESOLVER = new DefaultParentResolver();
  public static final ParentResolver SECONDARY_RESOLVER = new SecondaryParentResolver();

  List resolveParents(GitObjectId targetTip, GitObjectId sourceStart, List candidates);

}
