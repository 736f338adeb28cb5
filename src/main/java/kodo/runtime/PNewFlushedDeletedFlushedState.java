package kodo.runtime;

/**
 * Persistent-new-flushed-deleted-flushed state.
 */
class PNewFlushedDeletedFlushedState
    extends PNewFlushedDeletedState {

    /**
     * An empty override, so PNewFlushedDeletedState's initialization is not repeated.
     */
    void initialize(StateManagerImpl context) {
        // do nothing; skip the superclass initialization
    }
}
