package com.belridex.ide.ui;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;

/**
 * Interface implemented by wizard steps.
 */
public interface MultiPane {

    /**
     * Returns the component backing this step.
     */
    public JComponent getComponent();

    /**
     * Set up the component to accept input from the previous pane. The
     * previous values passivated may be different each time this activate
     * method is invoked.
     */
    public void activate(Map values);

    /**
     * Return the results of the current pane.
     */
    public Map passivate();

    /**
     * Adds a listener that will be notified when the validation state of the
     * pane changes.
     */
    public void addValidationListener(ValidationListener listener);

    /**
     * Removes a listener that will be notified when the validation state of the
     * pane changes.
     */
    public void removeValidationListener(ValidationListener listener);


    ////////////////////////
    // Event Listener
    ////////////////////////

    /**
     * Listener that will be notified when a pane's validation state changes.
     */
    public interface ValidationListener {

        /**
         * The state has changed to the given value.
         */
        public void validateChanged(boolean valid, MultiPane pane);
    }


    ////////////////////////////
    // Event Listener implementation
    ////////////////////////////

    /**
     * Notifies listeners.
     */
    public class ValidationAdapter {

        /**
         * A listener that is added twice is held only once.
         */
        private Set _listeners = new HashSet();

        public void fireValidationEvent(boolean valid, MultiPane pane) {
            // The lock is held while listeners run. A listener that adds or removes listeners on
            // this adapter during a fire breaks the HashSet iteration, and other threads calling
            // add or remove block until the fire ends.
            synchronized (_listeners) {
                for (Iterator i = _listeners.iterator(); i.hasNext();)
                    ((ValidationListener) i.next()).validateChanged(valid, pane);
            }
        }

        public void addValidationListener(ValidationListener listener) {
            synchronized (_listeners) {
                _listeners.add(listener);
            }
        }

        public void removeValidationListener(ValidationListener listener) {
            synchronized (_listeners) {
                _listeners.remove(listener);
            }
        }
    }
}
