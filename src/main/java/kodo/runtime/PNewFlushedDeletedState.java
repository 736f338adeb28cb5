package kodo.runtime;

/**
 * Persistent-new-flushed-deleted state: new, already flushed, then
 * deleted; the flushed row must be deleted again.
 */
class PNewFlushedDeletedState
    extends PNewDeletedState
{
    JDOState flush (StateManagerImpl context)
    {
        // Once flushed, the next state records that the flushed row's delete was written.
        return PNEWFLUSHEDDELETEDFLUSHED;
    }
}
