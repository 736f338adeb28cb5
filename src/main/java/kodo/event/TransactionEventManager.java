/*
 * Delivers transaction events to transaction listeners. The inherited event manager passes
 * fireEvent an event and a listener, and fireEvent casts both and calls the listener method that
 * matches the event's type code. Exceptions thrown by a listener are caught and logged as
 * warnings, so they do not reach the caller.
 */
package kodo.event;

import kodo.conf.JDOConfiguration;

import org.apache.commons.logging.Log;

import serp.util.AbstractEventManager;
import serp.util.Localizer;

/**
 *  Emits transaction life cycle events to listeners.
 *
 */
public class TransactionEventManager
    extends AbstractEventManager {

    private static final Localizer _loc = Localizer.forPackage(TransactionEventManager.class);

    /**
     * Log from the configuration's kodo.Runtime channel, used only to report listener exceptions.
     */
    private final Log _log;

    public TransactionEventManager(JDOConfiguration conf) {
        _log = conf.getLog("kodo.Runtime");
    }

    /**
     * Types AFTER_BEGIN to AFTER_STATE_TRANSITIONS map to the listener methods in declaration
     * order; any other code is ignored.
     */
    protected void fireEvent(Object event, Object listener) {
        // These casts run outside the try, so a listener or event of the wrong type throws
        // ClassCastException to the caller instead of being logged.
        TransactionListener li = (TransactionListener) listener;
        TransactionEvent e = (TransactionEvent) event;
        try {
            // dispatch on the event type code
            switch (e.getType()) {
                case TransactionEvent.AFTER_BEGIN:
                    li.afterBegin(e);
                    break;
                case TransactionEvent.BEFORE_FLUSH:
                    li.beforeFlush(e);
                    break;
                case TransactionEvent.AFTER_FLUSH:
                    li.afterFlush(e);
                    break;
                case TransactionEvent.BEFORE_COMMIT:
                    li.beforeCommit(e);
                    break;
                case TransactionEvent.AFTER_COMMIT:
                    li.afterCommit(e);
                    break;
                case TransactionEvent.AFTER_ROLLBACK:
                    li.afterRollback(e);
                    break;
                case TransactionEvent.AFTER_STATE_TRANSITIONS:
                    li.afterStateTransitions(e);
                    break;
            }
        } catch (Exception ex) {
            // The exception is logged only when warnings are enabled; otherwise it is dropped
            // without a trace.
            if (_log.isWarnEnabled())
                _log.warn(_loc.get("trans-listener-ex"), ex);
        }
    }
}
