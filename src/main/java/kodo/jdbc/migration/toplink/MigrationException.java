/*
 * Unchecked exception for migration failures, carrying a message, a nested cause, or both.
 */
package kodo.jdbc.migration.toplink;

import org.apache.commons.lang.exception.NestableRuntimeException;

public class MigrationException
    extends NestableRuntimeException {

    public MigrationException(String msg) {
        super(msg);
    }

    public MigrationException(Throwable t) {
        super(t);
    }

    public MigrationException(String msg, Throwable t) {
        super(msg, t);
    }

}
