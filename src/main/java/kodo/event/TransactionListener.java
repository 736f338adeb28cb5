package kodo.event;

/**
 *  Callback for event listeners relating to the transaction
 *  life cycle.
 *
 */
public interface TransactionListener {

    /**
     * Exceptions thrown from these callbacks are logged as warnings by TransactionEventManager,
     * not propagated.
     */
    public void afterBegin(TransactionEvent event);

    public void beforeFlush(TransactionEvent event);

    public void afterFlush(TransactionEvent event);

    public void beforeCommit(TransactionEvent event);

    public void afterCommit(TransactionEvent event);

    public void afterRollback(TransactionEvent event);

    public void afterStateTransitions(TransactionEvent event);
}
