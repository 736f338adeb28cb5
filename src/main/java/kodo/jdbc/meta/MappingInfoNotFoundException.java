/*
 * Signals, as a UserException, that mapping information could not be found; each constructor only
 * hands its message and failed object to the superclass.
 */
package kodo.jdbc.meta;

import kodo.util.UserException;

public class MappingInfoNotFoundException
    extends UserException {

    public MappingInfoNotFoundException() {
    }

    public MappingInfoNotFoundException(String msg) {
        super(msg);
    }

    public MappingInfoNotFoundException(String msg, Object failedObject) {
        super(msg, failedObject);
    }
}
