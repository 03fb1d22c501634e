package app.backup.sync;

/**
 * Whether a bound of a {@link RevisionRange} belongs to the range.
 */
public enum RangeMode {
    INCLUDING,
    EXCLUDING
}
