package kodo.runtime;

/**
 * State for instances that are not persistent and not transactional.
 * 
 */
class TransientState extends JDOState {

    void initialize(StateManagerImpl context) {
        // replace state manager with null to disassociate this instance
        // from kodo
        context.unproxyFields();
        context.getPersistenceCapable().jdoReplaceStateManager(null);
    }
}
