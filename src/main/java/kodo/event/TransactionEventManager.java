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

    private final Log _log;

    public TransactionEventManager(JDOConfiguration conf) {
        _log = conf.getLog("kodo.Runtime");
    }

    /**
     * Type codes 0 to 6 map to the listener methods in declaration order; any other code is
     * ignored.
     */
    protected void fireEvent(Object event, Object listener) {
        TransactionListener li = (TransactionListener) listener;
        TransactionEvent e = (TransactionEvent) event;
        try {
            // dispatch on the event type code
            switch (e.getType()) {
                case 0:
                    li.afterBegin(e);
                    break;
                case 1:
                    li.beforeFlush(e);
                    break;
                case 2:
                    li.afterFlush(e);
                    break;
                case 3:
                    li.beforeCommit(e);
                    break;
                case 4:
                    li.afterCommit(e);
                    break;
                case 5:
                    li.afterRollback(e);
                    break;
                case 6:
                    li.afterStateTransitions(e);
                    break;
            }
        } catch (Exception ex) {
            // A listener's exception is logged, never rethrown, so it does not reach the code that
            // fired the event. Errors are not caught.
            if (_log.isWarnEnabled())
                _log.warn(_loc.get("trans-listener-ex"), ex);
        }
    }
}
