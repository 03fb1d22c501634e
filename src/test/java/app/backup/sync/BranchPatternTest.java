/*
 * Checks how BranchPattern maps svn paths and refs through one wildcard segment, and how it
 * detects overlapping patterns.
 */
package app.backup.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BranchPatternTest {
    private final BranchPattern branches = new BranchPattern("branches/*:refs/remotes/*");
    private final BranchPattern tags = new BranchPattern("tags/*:refs/remotes/tags/*");

    @Test
    public void wildcardMapsOneSegmentBothWays() {
        BranchPattern feature = branches.matchPath("branches/feature");
        assertEquals("branches/feature:refs/remotes/feature", feature.toString());
        assertEquals(feature, branches.matchRef(RefName.of("refs/remotes/feature")));
        assertEquals(feature, branches.matchBranch("feature"));
        // The wildcard matches exactly one segment, so a deeper path yields no branch, while
        // getRelativePath strips the branch prefix and keeps the rest.
        assertNull(branches.matchPath("branches/feature/src"));
        assertNull(branches.matchRef(RefName.of("refs/remotes/tags/v1")));
        assertEquals("src/a.txt", branches.getRelativePath("branches/feature/src/a.txt"));
        assertNull(branches.getRelativePath("trunk/a.txt"));
    }

    @Test
    public void overlapOfRefsAndPaths() {
        assertFalse(branches.intersects(tags));
        assertTrue(branches.intersects(new BranchPattern("other/x:refs/remotes/x")));
        assertTrue(BranchPattern.isAmbiguous(branches, new BranchPattern("branches/b1:refs/remotes/b")));
        assertFalse(BranchPattern.isAmbiguous(branches, tags));
    }
}
