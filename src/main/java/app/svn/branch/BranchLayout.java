package app.svn.branch;

import app.backup.sync.BranchPattern;
import app.backup.sync.SvnLocation;
import app.backup.sync.RefName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import java.util.Objects;

/**
 * A set of svn-path-to-ref patterns: trunk, branches and tags, each optional, plus any extra
 * patterns. The order in allPatterns is trunk, branches, tags, then extras, and findBranchPattern
 * lets an earlier pattern veto a later one.
 */
public class BranchLayout {
  public static final String REMOTE_TAGS_NAME = "remote-tags";

  public static final String SVN_REMOTES_PREFIX = "refs/remotes/svn/";
  public static final String SVN_REMOTE_TAGS_PREFIX = "refs/remote-tags/svn/";

  // GIT-SVN local branch name
  private static final String GIT_SVN_NAME = "git-svn";
  // Pattern to fetch GIT-SVN branch
  private static final BranchPattern GIT_SVN_REFSPEC = new BranchPattern(":refs/remotes/" + GIT_SVN_NAME);

  /* Standard branch layout */

  // Git-SVN default pattern trunk:refs/remotes/trunk
  private static final BranchPattern TRUNK_LOCAL_REFSPEC = new BranchPattern("trunk:refs/remotes/trunk");

  // Git-SVN default pattern branches/*:refs/remotes/*
  private static final BranchPattern BRANCHES_LOCAL_REFSPEC = new BranchPattern("branches/*:refs/remotes/*");

  // Git-SVN default pattern tags/*:refs/remotes/tags/*
  private static final BranchPattern TAGS_LOCAL_REFSPEC = new BranchPattern("tags/*:refs/remotes/tags/*");

  /* Git-Svn compliant layout */

  // Git-SVN compliant layout trunk:refs/remotes/svn/trunk
  private static final BranchPattern COMPLIANT_TRUNK_REFSPEC = new BranchPattern("trunk:refs/remotes/svn/trunk");

  // Git-SVN compliant layout branches/*:refs/remotes/svn/*
  private static final BranchPattern COMPLIANT_BRANCHES_REFSPEC = new BranchPattern("branches/*:refs/remotes/svn/*");

  // Svn tags are imported as local git tags:
  // tags/x2:refs/tags/x2
  private static final BranchPattern TAGS_REFSPEC = new BranchPattern("tags/*:refs/tags/*");

  // Git-SVN compliant layout tags/*:refs/remote-tags/svn/*
  private static final BranchPattern COMPLIANT_TAGS_REFSPEC =
      new BranchPattern("tags/*:" + SVN_REMOTE_TAGS_PREFIX + "*");

  /* Layout using the remote-tags ref space */

  private static final BranchPattern REMOTE_TRUNK_REFSPEC =
      new BranchPattern("trunk:" + BranchLayout.SVN_REMOTES_PREFIX + "trunk");

  /**
   * Unlike COMPLIANT, the ref keeps the "branches/" segment, so branches/x maps to
   * refs/remotes/svn/branches/x.
   */
  private static final BranchPattern REMOTE_BRANCHES_REFSPEC =
      new BranchPattern("branches/*:" + BranchLayout.SVN_REMOTES_PREFIX + "branches/*");

  // tags/x2:refs/remote-tags/svn/tags/x2
  private static final BranchPattern REMOTE_TAGS_REFSPEC =
      new BranchPattern("tags/*:" + BranchLayout.SVN_REMOTE_TAGS_PREFIX + "tags/*");

  /* Public instances */

  public static final BranchLayout STANDARD = new BranchLayout(
      TRUNK_LOCAL_REFSPEC,
      BRANCHES_LOCAL_REFSPEC,
      TAGS_LOCAL_REFSPEC);

  /**
   * Same as STANDARD, except svn tags become plain git tags.
   */
  public static final BranchLayout STANDARD_TAGS = new BranchLayout(
      TRUNK_LOCAL_REFSPEC,
      BRANCHES_LOCAL_REFSPEC,
      TAGS_REFSPEC);

  public static final BranchLayout COMPLIANT = new BranchLayout(
      COMPLIANT_TRUNK_REFSPEC,
      COMPLIANT_BRANCHES_REFSPEC,
      COMPLIANT_TAGS_REFSPEC
      );

  /**
   * Holds a single pattern; branches and tags are null and stay out of allPatterns.
   */
  public static final BranchLayout INITIAL = new BranchLayout(
      GIT_SVN_REFSPEC,
      null,
      null);

  public static final BranchLayout REMOTE_TAGS_LAYOUT = new BranchLayout(
      REMOTE_TRUNK_REFSPEC,
      REMOTE_BRANCHES_REFSPEC,
      REMOTE_TAGS_REFSPEC
  );

  /** Checks whether layout A at location A covers layout B at location B (i.e. layout A contains all branch patterns that layout B contains) */
  public static boolean covers(SvnLocation location1, BranchLayout layout1, SvnLocation location2, BranchLayout layout2) {
    String path1 = PathUtils.normalize(location1.getPath());
    String path2 = PathUtils.normalize(location2.getPath());
    return covers(path1, layout1, path2, layout2);
  }

  /** Checks whether layout A at location A covers layout B at location B (i.e. layout A contains all branch patterns that layout B contains) */
  public static boolean covers(String path1, BranchLayout layout1, String path2, BranchLayout layout2) {
    // trunk:refs/remotes/trunk
    // branches/*:refs/remotes/*
    // tags/*:refs/remotes/tags/*

    // trunk:refs/remotes/svn/trunk
    // branches/*:refs/remotes/svn/*

    Collection<BranchPattern> patterns1 = layout1.getAllPatterns();
    // Only the svn-path side of each pattern is compared, joined onto its location; ref names are
    // ignored. An empty layout2 is always covered.
    Collection<BranchPattern> patterns2 = layout2.getAllPatterns();

    for (BranchPattern p2 : patterns2) {
      String p2Name = PathUtils.joinPath(path2, p2.getPath());
      boolean found = false;
      for (BranchPattern p1 : patterns1) {
        if (PathUtils.samePath(PathUtils.joinPath(path1, p1.getPath()), p2Name)) {
          found = true;
          break;
        }
      }
      if (!found) {
        return false;
      }
    }
    return true;
  }

  protected final BranchPattern trunkPattern;
  protected final BranchPattern branchesPattern;
  protected final BranchPattern tagsPattern;
  protected final List extraPatterns;
  protected final List allPatterns;

  protected final PatternIndex patternIndex;

  public BranchLayout(BranchPattern trunkPattern,
                      BranchPattern branchesPattern,
                      BranchPattern tagsPattern) {
    this(trunkPattern, branchesPattern, tagsPattern, null);
  }

  public BranchLayout(BranchPattern trunkPattern,
                      BranchPattern branchesPattern,
                      BranchPattern tagsPattern,
                      List extraPatterns) {
    this.trunkPattern = trunkPattern;
    this.branchesPattern = branchesPattern;
    this.tagsPattern = tagsPattern;
    // Kept by reference. Its elements are copied into allPatterns only here, so later changes to
    // this list show in getExtraPatterns and equals but not in allPatterns or the index.
    this.extraPatterns = extraPatterns;

    // Capacity fits the three named patterns; extras grow the list.
    this.allPatterns = new ArrayList<BranchPattern>(3);

    if (trunkPattern != null) {
      // Main trunk pattern
      allPatterns.add(trunkPattern);
    }

    if (branchesPattern != null) {
      // Pattern for the branches
      allPatterns.add(branchesPattern);
    }

    if (tagsPattern != null) {
      // Pattern for the tags
      allPatterns.add(tagsPattern);
    }

    if (extraPatterns != null) {
      // Process all extra patterns
      allPatterns.addAll(extraPatterns);
    }

    // this escapes the constructor here, so every other field must already be assigned.
    this.patternIndex = new PatternIndex(this);
    this.patternIndex.build();
  }

  @Override
  public boolean equals(Object obj) {
    // Exact class match: a subclass instance never equals a BranchLayout.
    if (obj == null || obj.getClass() != getClass()) {
      return false;
    }

    BranchLayout other = (BranchLayout) obj;
    return Objects.equals(trunkPattern, other.trunkPattern) &&
        Objects.equals(branchesPattern, other.branchesPattern) &&
        Objects.equals(tagsPattern, other.tagsPattern) &&
        Objects.equals(extraPatterns, other.extraPatterns) &&
        Objects.equals(allPatterns, other.allPatterns);
  }

  @Override
  public int hashCode() {
    // patternIndex is left out, as in equals; null fields add 0.
    int result = 0;
    result ^= (trunkPattern != null ? trunkPattern.hashCode() : 0);
    result ^= (branchesPattern != null ? branchesPattern.hashCode() : 0);
    result ^= (tagsPattern != null ? tagsPattern.hashCode() : 0);
    result ^= (extraPatterns != null ? extraPatterns.hashCode() : 0);
    result ^= (allPatterns != null ? allPatterns.hashCode() : 0);
    return result;
  }

  public BranchPattern getTrunk() {
    return trunkPattern;
  }

  public BranchPattern getBranches() {
    return branchesPattern;
  }

  public BranchPattern getTags() {
    return tagsPattern;
  }

  public List getExtraPatterns() {
    return extraPatterns;
  }

  public List getAllPatterns() {
    return allPatterns;
  }

  /** See if path matches any patterns from this repository and return this pattern (or null) */
  public BranchPattern findPatternForPath(String path) {
    // Candidates come from the index; the first whose matchPath succeeds decides the result.
    for (BranchPattern pattern : (Iterable<BranchPattern>) patternIndex.patternsForPath(path)) {
      BranchPattern matchPattern = pattern.matchPath(path);
      if (matchPattern != null) {
        for (BranchPattern m : (Iterable<BranchPattern>) patternIndex.patternsForRef(matchPattern.getRefName())) {
          // Identity check: if pattern is absent from this list, every listed pattern is checked.
          if (m == pattern) { // check patterns above only
            break;
          }
          // A clash returns null rather than trying the next candidate.
          if (m.matchRef(matchPattern.getRefName()) != null) {
            // Some other pattern in this layout overrides this one
            return null;
          }
        }
        return matchPattern;
      }
    }
    return null;
  }

  public BranchPattern findPatternForRef(RefName refName) {
    for (BranchPattern pattern : (Iterable<BranchPattern>) patternIndex.patternsForRef(refName)) {
      BranchPattern matchPattern = pattern.matchRef(refName);
      if (matchPattern != null) {
        // Mirror of findPatternForPath: the concrete svn path must not be claimed by a pattern
        // listed before this one.
        for (BranchPattern m : (Iterable<BranchPattern>) patternIndex.patternsForPath(matchPattern.getPath())) {
          if (m == pattern) { // check patterns above only
            break;
          }
          if (m.matchPath(matchPattern.getPath()) != null) {
            // Some other pattern in this layout overrides this one
            return null;
          }
        }
        return matchPattern;
      }
    }
    return null;
  }

  /** Find pattern for already concrete branch */
  public BranchPattern findBranchPattern(String path) {
    // Walks allPatterns directly rather than the index, so trunk, branches, tags, extras is the
    // priority order.
    for (BranchPattern pattern : (List<BranchPattern>) getAllPatterns()) {
      BranchPattern matchPattern = pattern.matchBranch(path);
      if (matchPattern != null) {
        for (BranchPattern m : (List<BranchPattern>) getAllPatterns()) {
          if (m == pattern) { // check patterns above only
            break;
          }
          if (m.matchRef(matchPattern.getRefName()) != null) {
            // Some other pattern in this layout overrides this one
            return null;
          }
        }
        return matchPattern;
      }
    }
    return null;
  }

  // Finds the pattern for the path or for its nearest parent path
  public BranchPattern findNearestPattern(String stableSvnPath) {
    for (; ;) {
      BranchPattern pattern = findPatternForPath(stableSvnPath);
      if (pattern != null) {
        return pattern;
      }
      // The empty path is tried once before giving up; the loop ends only if getParent eventually
      // yields it.
      if (stableSvnPath.length() == 0) {
        // fail to find pattern
        return null;
      }
      stableSvnPath = PathUtils.parentPath(stableSvnPath);
    }
  }

  // find out what concrete branch name to use for branch at svn path svnPath
  public String toBranchName(String svnPath) {
    // Requires a pattern matching svnPath itself; parents are not consulted.
    Preconditions.checkState(
        findPatternForPath(svnPath) != null,
        "SVN branch " + svnPath + " contradicts the layout " + this.toString());
    Iterable<String> names = PathUtils.splitPath(svnPath);
    // find path that belongs to the same branch

    // note that we can't use findNearestPattern here, it will go up the tree and this is not what we want here
    LinkedList<String> stack = new LinkedList<String>();
    // Reversing the segments and then prepending each one tries ever longer suffixes: for a/b/c
    // the candidates are c, b/c, then a/b/c.
    for (String name : names) {
      stack.add(0, name);
    }
    String concretePath = "";
    for (String item : stack) { // item is next item to add
      concretePath = PathUtils.joinPath(item, concretePath);
      // also note that path is expanded into concrete here
      BranchPattern pattern = findBranchPattern(concretePath);
      // Accepts only a candidate whose pattern resolves back to exactly svnPath; otherwise svnPath
      // is returned unchanged.
      if (pattern != null && svnPath.equals(pattern.getPath())) {
        return concretePath;
      }
    }
    // fail to find branch name
    return svnPath;
  }

  /** Find ambiguous pair of patterns (returned as array of two) */
  public BranchPattern[] findAmbiguousPair() {
    BranchPattern trunk = getTrunk();
    List allPatterns = getAllPatterns();
    // Both orders of each pair are examined, so the returned order follows allPatterns. Returns
    // null when no pair qualifies.
    for (BranchPattern pattern1 : (List<BranchPattern>) allPatterns) {
      // The trunk is excluded by equals, not identity; distinct but equal instances of other
      // patterns are still compared with each other.
      for (BranchPattern pattern2 : (List<BranchPattern>) allPatterns) {
        // trunk pattern is not checked
        if (pattern1 != pattern2 &&
            BranchPattern.isAmbiguous(pattern1, pattern2) &&
            (trunk == null || (!trunk.equals(pattern1) &&
            !trunk.equals(pattern2)))) {
          return new BranchPattern[]{pattern1, pattern2};
        }
      }
    }
    return null;
  }

  @Override
  public String toString() {
    // Well known layouts are printed by name
    if (STANDARD == this) {
      return "standard";
    }
    if (COMPLIANT == this) {
      return "compliant";
    }
    if (INITIAL == this) {
      return "initial";
    }
    if (STANDARD_TAGS == this) {
      return "standard-tags";
    }

    // The checks above use identity, so an equal but separate instance, and REMOTE_TAGS_LAYOUT,
    // print as their joined patterns.
    return joinAllPatterns();
  }

  /** Returns all patterns joined with ';' */
  public String joinAllPatterns() {
    StringBuilder builder = new StringBuilder();

    // Every pattern is followed by ';', including the last: two patterns give "p1;p2;", and none
    // gives "".
    for (BranchPattern pattern : (List<BranchPattern>) allPatterns) {
      builder.append(pattern);
      builder.append(';');
    }

    return builder.toString();
  }
}
