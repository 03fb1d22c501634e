package app.svn.branch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class HashUtilsTest {
    private static List<String> list(Iterable<String> items) {
        List<String> result = new ArrayList<String>();
        for (String item : items) {
            result.add(item);
        }
        return result;
    }

    @Test
    public void ancestorsFromDepth() {
        assertEquals(Arrays.asList("", "a", "a/b"), list(HashUtils.ancestorsOf("a/b/c", 0, false)));
        assertEquals(Arrays.asList("a", "a/b", "a/b/c"), list(HashUtils.ancestorsOf("a/b/c", 1, true)));
    }

    @Test
    public void nestingAndRelativePaths() {
        assertTrue(HashUtils.isNested("trunk/a", "trunk", false));
        assertFalse(HashUtils.isNested("trunk2", "trunk", true));
        assertFalse(HashUtils.isNested("trunk", "trunk", false));
        assertEquals("a/b", HashUtils.relativize("trunk", "trunk/a/b"));
        assertEquals(2, HashUtils.commonDepth("a/b/c", "a/b/d"));
        assertEquals("a/b", HashUtils.truncatePath("a/b/c", 2));
    }
}
