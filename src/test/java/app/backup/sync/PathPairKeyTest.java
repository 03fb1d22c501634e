/*
 * Checks that comparing two PathPairKey objects gives opposite signs in the two directions when
 * their first paths hash to values of opposite sign; the key with the Integer.MIN_VALUE hash is
 * expected to sort after the positive one.
 */
package app.backup.sync;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PathPairKeyTest {
    @Test
    public void hashesOfOppositeSignKeepTheirOrder() {
        // "polygenelubricants" hashes to Integer.MIN_VALUE, "trunk/src/main" to 1157035263.
        PathPairKey low = new PathPairKey("polygenelubricants", "a");
        PathPairKey high = new PathPairKey("trunk/src/main", "a");
        assertTrue(low.compareTo(high) > 0);
        assertTrue(high.compareTo(low) < 0);
    }
}
