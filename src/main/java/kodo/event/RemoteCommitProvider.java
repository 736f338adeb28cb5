package kodo.event;

import com.belridex.util.Closeable;

/**
 * Manages interactions with other persistence managers in remote JVMs. When
 * a local transaction commits, the events are serialized and sent to the other
 * managers.
 *
 */
public interface RemoteCommitProvider
    extends Closeable {

    /**
     * Set up the provider to send calls into the event manager.
     */
    public void setRemoteCommitEventManager(RemoteCommitEventManager mgr);

    /**
     * Sends a local commit's event to the other managers; the sending provider does not receive
     * its own event.
     */
    public void broadcast(RemoteCommitEvent evt);

    public void close();
}
