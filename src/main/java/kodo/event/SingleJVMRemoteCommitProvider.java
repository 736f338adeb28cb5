/*
 * Passes commit events between providers in the same JVM. Each constructor adds the new instance
 * to one static set shared by every instance, broadcast hands the event to the event manager of
 * every other registered provider, and close removes the instance from the set.
 */
package kodo.event;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Implementation of the remote commit provider that works in a single JVM.
 *
 */
public class SingleJVMRemoteCommitProvider
    extends AbstractRemoteCommitProvider {

    private static Set s_providers = new HashSet();

    public SingleJVMRemoteCommitProvider() {
        synchronized (s_providers) {
            s_providers.add(this);
        }
    }

    public void broadcast(RemoteCommitEvent evt) {
        synchronized (s_providers) {
            for (Iterator iter = s_providers.iterator(); iter.hasNext();) {
                SingleJVMRemoteCommitProvider p = (SingleJVMRemoteCommitProvider) iter.next();
                // Skips the sender, so a provider never receives its own broadcast.
                if (p == this)
                    continue;

                p.eventManager.fireEvent(evt);
            }
        }
    }

    public void close() {
        synchronized (s_providers) {
            s_providers.remove(this);
        }
    }
}
