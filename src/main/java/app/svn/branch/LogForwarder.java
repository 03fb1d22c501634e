/*
 * Logger that passes each message first to a wrapped SvnLogger and then to an SVNKit debug log
 * under the default log type. Debug maps to FINE, info to INFO, warn to WARNING, error to SEVERE
 * and trace to FINEST.
 */
package app.svn.branch;

import java.util.logging.Level;

import org.tmatesoft.svn.util.ISVNDebugLog;
import org.tmatesoft.svn.util.SVNLogType;

class LogForwarder implements SvnLogger {
    final SvnLogger delegate;
    final ISVNDebugLog logger;

    LogForwarder(SvnLogger delegate, ISVNDebugLog logger) {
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

    public void warn(String text) {
        delegate.warn(text);
        logger.log(SVNLogType.DEFAULT, text, Level.WARNING);
    }

    public void warn(String text, Throwable cause) {
        delegate.warn(text, cause);
        // The debug log receives the text and the throwable as two separate entries at the same
        // level.
        logger.log(SVNLogType.DEFAULT, text, Level.WARNING);
        logger.log(SVNLogType.DEFAULT, cause, Level.WARNING);
    }

    public void error(String text) {
        delegate.error(text);
        logger.log(SVNLogType.DEFAULT, text, Level.SEVERE);
    }

    public void errorWithCause(String text, Throwable cause) {
        delegate.errorWithCause(text, cause);
        logger.log(SVNLogType.DEFAULT, text, Level.SEVERE);
        logger.log(SVNLogType.DEFAULT, cause, Level.SEVERE);
    }

    public void trace(String text) {
        delegate.trace(text);
        logger.log(SVNLogType.DEFAULT, text, Level.FINEST);
    }
}
