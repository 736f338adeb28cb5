/*
 * Hands each expiration event to the listeners registered with this manager. It logs, through the
 * kodo.DataCache log, any exception a listener throws.
 */
package kodo.datacache;

import kodo.conf.JDOConfiguration;

import org.apache.commons.logging.Log;

import serp.util.AbstractEventManager;
import serp.util.Localizer;

/**
 * Hands expiration events to {@link ExpirationListener}s.
 */
public class ExpirationEventManager
    extends AbstractEventManager
{
    private static final Localizer _loc = Localizer.forPackage
        (ExpirationEventManager.class);

    private final Log _log;

    public ExpirationEventManager (JDOConfiguration conf)
    {
        _log = conf.getLog ("kodo.DataCache");
    }

    /**
     * A listener's exception is logged, not passed on.
     */
    protected void fireEvent (Object event, Object listener)
    {
        // An exception is caught per listener, so one failing listener does not keep the event
        // from the others.
        try
        {
            ((ExpirationListener) listener).onExpire ((ExpirationEvent) event);
        }
        catch (Exception e)
        {
            if (_log.isWarnEnabled ())
                _log.warn (_loc.get ("exp-listener-ex"), e);
        }
    }
}
