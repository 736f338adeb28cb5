/*
 * Holds one string setting with separate rules for empty input on set and on get, and rewrites one
 * package prefix as values are stored. The constructor runs set(), so that rewrite applies to
 * defaults too. Reads go through get(), where the empty rule applies, or through getString(),
 * where it does not.
 */
package kodo.jdbc.migration.kodo2.conf;

import java.beans.PropertyDescriptor;

import serp.util.TypedProperties;

public class StringValue
    extends Value {

    public static final short GET_EMPTY_NULL = 1;
    public static final short GET_EMPTY_EMPTY = 2;

    public static final short SET_EMPTY_ALLOW = 3;
    public static final short SET_EMPTY_IGNORE = 4;

    /**
     * Raw stored text after prefix rewriting; may be null, empty or whitespace.
     */
    String value;
    String[] validValues = null;
    short getEmpty = GET_EMPTY_EMPTY;
    short setEmpty = SET_EMPTY_ALLOW;

    public StringValue(String prop, String value, String[] validValues,
        Class configClass, boolean expert, String type) {
        this(prop, value, configClass, expert, type);
        this.validValues = validValues;
    }

    public StringValue(String prop, String value, Class configClass,
        boolean expert, String type) {
        // Field initializers have run by now, so the constructor's set call always uses
        // SET_EMPTY_ALLOW; validValues is assigned only after this returns.
        super(prop, configClass, expert, type);
        set(value);
    }

    public void set(String value) {
        switch (setEmpty) {
            case SET_EMPTY_ALLOW:
                break;
            case SET_EMPTY_IGNORE:
                // Whitespace-only text counts as empty via trim; null is not empty and is stored.
                if (value != null && "".equals(value.trim()))
                    return;
                break;
        }

        // A value beginning with pkg has that prefix swapped, so pkg + ".Foo" is stored as
        // "kodo.jdbc.migration.kodo2.Foo".
        String pkg = "com.belridex.kodo.impl.jdbc";
        if (value != null && value.startsWith(pkg))
            value = "kodo.jdbc.migration.kodo2" + value.substring(pkg.length());

        this.value = value;

    }

    public String get() {
        switch (getEmpty) {
            case GET_EMPTY_NULL:
                // With GET_EMPTY_NULL, stored "" or "  " reads as null, while the stored text
                // stays unchanged.
                if (value != null && "".equals(value.trim()))
                    return null;
                break;
            case GET_EMPTY_EMPTY:
                break;
        }

        return value;
    }

    /**
     * Returns the raw text, so it ignores the getEmpty rule used by get().
     */
    public String getString() {
        return value;
    }

    /**
     * Passes the current get() as the fallback, then routes through set so the empty rule and
     * prefix rewrite apply.
     */
    public void setFromProperties(TypedProperties props) {
        set(props.getProperty(getProperty(), get()));
    }

    public PropertyDescriptor getDescriptor() {
        PropertyDescriptor d = super.getDescriptor();
        if (validValues != null) {
            d.setValue(ATTRIBUTE_ALLOWED_VALUES, validValues);
        }
        return d;
    }

    public void setString(String stringValue) {
        set(stringValue);
    }

    /**
     * What to do when set() is called with empties ("" or " ").
     */
    public void setSetEmpty(short type) {
        // Affects only later set calls.
        setEmpty = type;
    }

    public short getSetEmpty() {
        return setEmpty;
    }

    /**
     * What to do with empties ("" or " "). 
     */
    public void setGetEmpty(short type) {
        getEmpty = type;
    }

    public short getGetEmpty() {
        return getEmpty;
    }
}
