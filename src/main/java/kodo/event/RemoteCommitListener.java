package kodo.event;

import com.belridex.util.Closeable;

/**
 *  Listener notified of commits that happened in remote persistence
 *  managers.
 *
 */
public interface RemoteCommitListener
    extends Closeable {

    /**
     * Receives events committed by other persistence managers, not this one's own.
     */
    public void afterCommit(RemoteCommitEvent evt);

    public void close();
}
