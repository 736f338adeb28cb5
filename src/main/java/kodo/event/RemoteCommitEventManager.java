/*
 * Building the manager creates the configured provider and registers the manager with it, which
 * for the JMS provider also connects. For outgoing events, afterCommit is the only transaction
 * callback that acts: it turns a local commit into a RemoteCommitEvent and broadcasts it. For
 * incoming events, the provider hands them to the inherited event machinery, which reaches each
 * RemoteCommitListener through fireEvent. With no provider configured, sending and closing do
 * nothing.
 */
package kodo.event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import kodo.conf.JDOConfiguration;

import org.apache.commons.logging.Log;

import serp.util.AbstractEventManager;
import serp.util.Localizer;

/**
 * Sends the commits of the configuration's persistence managers through
 * the configured {@link RemoteCommitProvider}, and hands the commits that
 * come in from other managers to the {@link RemoteCommitListener}s.
 */
public class RemoteCommitEventManager
    extends AbstractEventManager
    implements TransactionListener
{
    private static final Localizer _loc = Localizer.forPackage
        (RemoteCommitEventManager.class);

    private final RemoteCommitProvider _provider;
    private final Log _log;

    public RemoteCommitEventManager (JDOConfiguration conf)
    {
        _log = conf.getLog ("kodo.Runtime");
        _provider = conf.newRemoteCommitProviderInstance ();
        if (_provider != null)
            _provider.setRemoteCommitEventManager (this);
    }

    /**
     * Whether a provider is configured.
     */
    public boolean areRemoteEventsEnabled ()
    {
        return _provider != null;
    }

    /**
     * Close the provider.
     */
    public void close ()
    {
        if (_provider != null)
            _provider.close ();
    }

    /**
     * A listener's exception is logged here instead of being thrown out of this call.
     */
    protected void fireEvent (Object event, Object listener)
    {
        try
        {
            ((RemoteCommitListener) listener).afterCommit
                ((RemoteCommitEvent) event);
        }
        catch (Exception e)
        {
            if (_log.isWarnEnabled ())
                _log.warn (_loc.get ("remote-listener-ex", event), e);
        }
    }

    /**
     * Broadcast a local commit that changed any object.
     */
    public void afterCommit (TransactionEvent event)
    {
        // A commit with no added, updated or deleted ids is not sent, even if it lists changed
        // classes.
        if (_provider == null || (event.getAddedObjectIds ().isEmpty ()
            && event.getUpdatedObjectIds ().isEmpty ()
            && event.getDeletedObjectIds ().isEmpty ()))
            return;

        // Classes are sent as names, since Class is not among the types that the receiving stream
        // of AbstractRemoteCommitProvider accepts.
        Collection names = new ArrayList ();
        for (Iterator itr = event.getChangedClasses ().iterator ();
            itr.hasNext ();)
            names.add (((Class) itr.next ()).getName ());
        _provider.broadcast (new RemoteCommitEvent
            (event.getAddedObjectIds (), event.getUpdatedObjectIds (),
            event.getDeletedObjectIds (), names));
    }

    /**
     * The remaining callbacks do nothing; only commits are sent.
     */
    public void afterBegin (TransactionEvent event)
    {
    }

    public void beforeFlush (TransactionEvent event)
    {
    }

    public void afterFlush (TransactionEvent event)
    {
    }

    public void beforeCommit (TransactionEvent event)
    {
    }

    public void afterRollback (TransactionEvent event)
    {
    }

    public void afterStateTransitions (TransactionEvent event)
    {
    }
}
