package kodo.jdbc.meta;

/**
 * Stores the version of an object as a number in a single column,
 * incremented on each new version.
 *
 */
public class NumberVersionIndicator
    extends ColumnVersionIndicator {

    public static final String TYPE = "version-number";

    public String getMappingType() {
        return TYPE;
    }

    protected int getDataStoreTypeCode() {
        return JDBCTypes.TYPE_INT;
    }

    protected Object getNextVersion(Object orig) {
        // The first version is 0 and each later one adds 1, e.g. 4 becomes 5; intValue truncates
        // wider numbers.
        if (orig == null)
            return new Integer(0);
        return new Integer(((Number) orig).intValue() + 1);
    }

    protected boolean needsRefresh(Object mem, Object datastore) {
        // A missing in-memory version always forces a refresh; otherwise refresh only when the
        // datastore value is strictly higher.
        if (mem == null)
            return true;
        return ((Number) mem).intValue() < ((Number) datastore).intValue();
    }
}
