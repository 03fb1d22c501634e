package app.svn.edit;

/**
 * Segment test shared by the name-based filters.
 */
final class NameFilter {
    static boolean hasSegment(String path, String name) {
        for (String segment : path.split("/")) {
            if (segment.equals(name)) {
                return true;
            }
        }
        return false;
    }
}
