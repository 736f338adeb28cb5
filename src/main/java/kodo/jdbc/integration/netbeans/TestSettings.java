/*
 * Hand-written GenericSettings subclass with a string, an int and a boolean accessor pair, in the
 * same shape as the generated option classes.
 */
package kodo.jdbc.integration.netbeans;

public class TestSettings
    extends GenericSettings {

    public TestSettings() {
        super("test", false);
    }

    // one property of each type
    public void setString(String s) {
        setStringProperty("string", s);
    }

    public String getString() {
        return getStringProperty("string");
    }

    /**
     * All three accessor pairs use the same property key, "string".
     */
    public void setInt(int s) {
        setIntProperty("string", s);
    }

    public int getInt() {
        return getIntProperty("string");
    }

    public void setBoolean(boolean s) {
        setBooleanProperty("string", s);
    }

    public boolean getBoolean() {
        return getBooleanProperty("string");
    }
}
