/*
 * Supplies date versions for optimistic locking: each new version is the current time, and
 * in-memory state needs refreshing when it has no version or its date precedes the stored one.
 */
package kodo.jdbc.meta;

import java.util.Date;

/**
 * Indicator used for optimistic locking with date columns.
 *
 */
public class DateVersionIndicator
    extends ColumnVersionIndicator {

    public static final String TYPE = "version-date";

    public String getMappingType() {
        return TYPE;
    }

    protected int getDataStoreTypeCode() {
        return JDBCTypes.TYPE_DATE;
    }

    protected Object getNextVersion(Object version) {
        return new Date();
    }

    protected boolean needsRefresh(Object mem, Object db) {
        if (mem == null) return true;

        return ((Date) mem).before((Date) db);
    }
}
