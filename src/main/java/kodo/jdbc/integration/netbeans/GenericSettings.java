/*
 * Base for option beans that each expose one group of settings; displayName labels the group. The
 * static helpers read and write typed values in the shared mutable configuration by property name.
 * Each setter captures the old value, sets the new one and then notifies with both values, so
 * listeners see the change. The casts assume the named value has the matching type; a mismatch
 * throws ClassCastException.
 */
package kodo.jdbc.integration.netbeans;

import com.belridex.conf.AbstractValue;
import com.belridex.conf.BooleanValue;
import com.belridex.conf.IntValue;

import org.openide.options.SystemOption;

import serp.util.Localizer;

/**
 * Subclass to provide the setting group to configure.
 */
public abstract class GenericSettings
    extends SystemOption {

    private static final Localizer _loc = Localizer.forPackage
        (GenericSettings.class);

    protected String _category;
    protected boolean _expert;

    protected GenericSettings (String category, boolean expert) {
        super ();
        _category = category;
        _expert = expert;
    }

    public String displayName () {
        // Shows the category alone, or followed by a localized suffix for the expert group.
        return _category + (_expert ? _loc.get ("generic-advanced") : "");
    }

    public static void setBooleanProperty (String prop, boolean val) {
        BooleanValue value = (BooleanValue) KodoSettings
            .getMutableConfiguration ().getValue (prop);
        boolean old = value.get ();
        value.set (val);
        // Notification comes after set, so any listener reading the configuration already sees the
        // new value.
        KodoSettings.notifySubOptionChange (prop, old, val);
    }

    public static void setIntProperty (String prop, int val) {
        IntValue value = (IntValue) KodoSettings.
            getMutableConfiguration ().getValue (prop);
        int old = value.get ();
        value.set (val);
        KodoSettings.notifySubOptionChange (prop, old, val);
    }

    /**
     * Works through the string form of any AbstractValue, so it also covers values that are
     * neither boolean nor int.
     */
    public static void setStringProperty (String prop, String val) {
        AbstractValue value = (AbstractValue) KodoSettings.
            getMutableConfiguration ().getValue (prop);
        String old = value.getString ();
        value.setString (val);
        KodoSettings.notifySubOptionChange (prop, old, val);
    }

    public static boolean getBooleanProperty (String prop) {
        BooleanValue value = (BooleanValue) KodoSettings
            .getMutableConfiguration ().getValue (prop);
        return value.get ();
    }

    public static int getIntProperty (String prop) {
        IntValue value = (IntValue) KodoSettings.
            getMutableConfiguration ().getValue (prop);
        return value.get ();
    }

    public static String getStringProperty (String prop) {
        AbstractValue value = (AbstractValue) KodoSettings.
            getMutableConfiguration ().getValue (prop);
        return value.getString ();
    }
}
