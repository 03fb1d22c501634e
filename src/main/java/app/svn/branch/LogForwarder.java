package app.svn.branch;

import java.util.logging.Level;

import org.tmatesoft.svn.util.SVNLogType;

/**
 * Each message goes to the delegate first, then to java.util.logging. Debug maps to FINE, trace to
 * FINEST, and error to SEVERE.
 */
class LogForwarder implements SvnLogger {
    final SvnLogger delegate;
    final JulLogger logger;

    LogForwarder(SvnLogger delegate, JulLogger logger) {
        this.delegate = delegate;
        this.logger = logger;
    }

    public void debug(String text) {
        delegate.debug(text);
        logger.log(SVNLogType.DEFAULT, text, Level.FINE);
    }

    public void info(String text) {
        delegate.info(text);
        logger.log(SVNLogType.DEFAULT, text, Level.INFO);
    }

    public void error(String text) {
        delegate.error(text);
        logger.log(SVNLogType.DEFAULT, text, Level.SEVERE);
    }

    public void errorWithCause(String text, Throwable cause) {
        delegate.errorWithCause(text, cause);
        logger.log(SVNLogType.DEFAULT, text, Level.SEVERE);
        // The cause is logged as a separate SEVERE entry after the text.
        logger.log(SVNLogType.DEFAULT, cause, Level.SEVERE);
    }

    public void trace(String text) {
        delegate.trace(text);
        logger.log(SVNLogType.DEFAULT, text, Level.FINEST);
    }
}
