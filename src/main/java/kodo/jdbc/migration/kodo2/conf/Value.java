/*
 * Base for one named setting that subclasses store and convert to and from text. From the property
 * key it builds a JavaBeans PropertyDescriptor with localized labels and expert and type flags.
 * Equality and hashing use only the key and the subclass's string form.
 */
package kodo.jdbc.migration.kodo2.conf;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.util.Properties;

import kodo.jdbc.migration.kodo2.util.FatalInternalException;

import serp.util.Localizer;
import serp.util.TypedProperties;

public abstract class Value
    implements Serializable {

    public static final String ATTRIBUTE_ALLOWED_VALUES = "allowedValues";
    public static final String ATTRIBUTE_TYPE = "propertyType";

    private final String prop;
    private final String type;
    private final Class configClass;
    private final boolean expert;

    /**
     * This constructor allows you to specify a type for this Value.
     * This type will be included in the <code>PropertyDescriptor</code>
     * attributes.
     */
    public Value(String prop, Class configClass, boolean expert,
        String type) {
        this.prop = prop;
        this.configClass = configClass;
        this.expert = expert;
        this.type = type;
    }

    public abstract String getString();

    public abstract void setString(String stringValue);

    public abstract void setFromProperties(TypedProperties props);

    public String getProperty() {
        return prop;
    }

    public PropertyDescriptor getDescriptor() {
        try {
            // Any IntrospectionException is rethrown unchecked as FatalInternalException, so
            // callers such as getPropertyDescriptors need no checked handling.
            return createPropertyDescriptor(prop, configClass, expert);
        } catch (IntrospectionException ie) {
            throw new FatalInternalException(ie.toString(), ie);
        }
    }

    public void setIntoProperties(Properties props) {
        // A null getString() reaches Properties.setProperty, which, being a Hashtable, rejects
        // null values with NullPointerException.
        props.setProperty(prop, getString());
    }

    private PropertyDescriptor createPropertyDescriptor(String prop,
        Class configClass, boolean expert)
        throws IntrospectionException {
        // Bean name is the text after the last dot, for example "javax.jdo.option.MaxPool" gives
        // "MaxPool"; a key with no dot yields index 0, so the whole key is used.
        return createPropertyDescriptor(prop,
            prop.substring(prop.lastIndexOf('.') + 1),
            configClass, expert, false, true);
    }

    private PropertyDescriptor createPropertyDescriptor(String prop,
        String name, Class configClass, boolean expert,
        boolean hidden, boolean preferred)
        throws IntrospectionException {
        Localizer loc = Localizer.forPackage(configClass);
        PropertyDescriptor pd =
            new PropertyDescriptor(Introspector.decapitalize(name), configClass);
        // Labels are looked up as "MaxPool.DisplayName" and "MaxPool.ShortDescription" in the
        // localizer for configClass's package.
        pd.setDisplayName(loc.get(name + ".DisplayName"));
        pd.setShortDescription(loc.get(name + ".ShortDescription"));
        pd.setExpert(expert);
        pd.setHidden(hidden);
        pd.setPreferred(preferred);
        pd.setValue(ATTRIBUTE_TYPE, type);
        return pd;
    }

    public int hashCode() {
        // Both parts come from prop and getString(), the same data equals compares, so equal
        // values hash alike.
        return prop.hashCode()
            + ((getString() == null) ? 0 : getString().hashCode())
            % Integer.MAX_VALUE;
    }

    public boolean equals(Object other) {
        if (!(other instanceof Value))
            return false;

        Value o = (Value) other;
        // When this string is null a fresh Object is compared, which matches nothing, so the
        // result is false even against another null.
        return o.prop.equals(prop)
            && (((getString() == null) ? new Object() : getString())
            .equals(o.getString()));
    }
}
