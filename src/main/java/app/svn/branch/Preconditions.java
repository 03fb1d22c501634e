package app.svn.branch;

import org.tmatesoft.svn.util.SVNDebugLog;

/**
 * Argument and state checks, and the shared logger.
 */
public final class Preconditions {
    private static final SvnLogger LOG = new LogForwarder(new SilentLogger(), SVNDebugLog.getDefaultLog());

    /** The shared logger; messages go to SVNKit's debug log (java.util.logging). */
    public static SvnLogger log() {
        return LOG;
    }

    public static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }

    public static <T> T checkNotNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }

    /** Fails when the value is not null, such as a map entry that should not have existed. */
    public static void checkNull(Object value) {
        if (value != null) {
            throw new IllegalStateException("Unexpected value " + value);
        }
    }

    public static void checkState(boolean state) {
        if (!state) {
            throw new IllegalStateException();
        }
    }

    public static void checkState(boolean state, String message) {
        if (!state) {
            throw new IllegalStateException(message);
        }
    }

    public static void checkArgument(boolean argument) {
        if (!argument) {
            throw new IllegalArgumentException();
        }
    }

    public static void checkArgument(boolean argument, String message) {
        if (!argument) {
            throw new IllegalArgumentException(message);
        }
    }

    /** Fails unless 0 <= index < size. */
    public static void checkElementIndex(int index, int size) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Index " + index + " out of size " + size);
        }
    }

    public static void checkEquals(int expected, int actual) {
        if (expected != actual) {
            throw new IllegalStateException("Expected " + expected + " but was " + actual);
        }
    }

    /** Always throws. */
    public static void fail(String message) {
        throw new IllegalStateException(message);
    }

    /** The delegate of the shared logger: every message goes to SVNKit's log only. */
    private static final class SilentLogger implements SvnLogger {
        public void debug(String text) {
        }

        public void info(String text) {
        }

        public void trace(String text) {
        }

        public void warn(String text) {
        }

        public void warn(String text, Throwable cause) {
        }

        public void error(String text) {
        }

        public void errorWithCause(String text, Throwable cause) {
        }
    }
}
