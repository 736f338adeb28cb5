package kodo.runtime;

/**
 * Persistent-deleted-flushed state.
 */
class PDeletedFlushedState
    extends PDeletedState {

    /**
     * An empty override, so PDeletedState's initialization is not repeated on entering this state.
     */
    void initialize(StateManagerImpl context) {
	// do nothing; skip the superclass initialization
    }

    /**
     * Flushing again has no effect and keeps this state.
     */
    JDOState flush(StateManagerImpl context) {
	// already flushed; nothing to do
	return this;
    }
}
