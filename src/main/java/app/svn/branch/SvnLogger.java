package app.svn.branch;

/**
 * The project's logger; {@link Preconditions#log()} gives the shared one.
 */
public interface SvnLogger {
    void debug(String text);

    void info(String text);

    void trace(String text);

    void warn(String text);

    void warn(String text, Throwable cause);

    void error(String text);

    void errorWithCause(String text, Throwable cause);
}
