/*
 * Holds a key string and a value string, both fixed at construction and returned unchanged.
 */
package app.svn.branch;

/**
 * A string pair
 */
public class StringPair {
    private final String key, value;

    public StringPair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
