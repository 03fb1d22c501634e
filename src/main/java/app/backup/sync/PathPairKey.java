/*
 * Key for a pair of paths that caches a hash of the first path. Ordering uses only that cached
 * hash, reversed, so keys with different paths but equal hashes compare as 0, while equals tells
 * them apart by both paths.
 */
package app.backup.sync;

import app.svn.branch.PathUtils;

class PathPairKey implements Comparable<Object> {
    final String firstPath;
    final String secondPath;

    private final int pathHash;

    public PathPairKey(String firstPath, String secondPath) {
        this.firstPath = firstPath;
        this.secondPath = secondPath;

        // Precalculate the hash
        this.pathHash = PathUtils.hash(firstPath);
    }

    @Override
    public int compareTo(Object o) {
        // A non-PathPairKey argument fails with ClassCastException.
        return compareKey((PathPairKey) o);
    }

    public int compareKey(PathPairKey b) {
        // Negating gives descending order: hashes 5 and 9 compare as -1, negated to 1, so the key
        // with 9 sorts first; a null argument gives -1, placing this key before it.
        return -compareHash(b);
    }

    private int compareHash(PathPairKey b) {
        if (b == null)
            return 1;
        else
            return Integer.compare(this.pathHash, b.pathHash);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PathPairKey that = (PathPairKey) o;

        if (this.pathHash != that.pathHash)
            return false;
        if (!this.secondPath.equals(that.secondPath))
            return false;
        if (!this.firstPath.equals(that.firstPath))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = firstPath.hashCode();
        result = 31 * result + secondPath.hashCode();
        result = 31 * result + pathHash;
        return result;
    }
}
