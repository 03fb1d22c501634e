package app.svn.branch;

import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.ISVNCanceller;

/**
 * Cancels an svn operation once the thread running it is interrupted.
 */
public class SvnCanceller implements ISVNCanceller {
    public void checkCancelled() throws SVNCancelException {
        if (Thread.currentThread().isInterrupted()) {
            throw new SVNCancelException();
        }
    }
}
