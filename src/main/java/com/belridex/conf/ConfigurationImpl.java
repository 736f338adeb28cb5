package com.belridex.conf;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import serp.util.Localizer;

/**
 * A configuration made of the values that subclasses register with the
 * <code>add*</code> factories. Descriptor texts come from the localizer of
 * the package that declares the property's getter, under the keys
 * <code>&lt;Name&gt;.DisplayName</code>, <code>.ShortDescription</code>,
 * <code>.Type</code> (the group) and <code>.Expert</code>.
 */
public class ConfigurationImpl
    implements Configuration, Serializable
{
    private static final Localizer _loc = Localizer.forPackage
        (ConfigurationImpl.class);

    private final List _values = new ArrayList ();
    private boolean _frozen = false;
    private boolean _caching = true;
    private transient LogFactory _logFactory = null;
    private transient Map _logs = null;

    /**
     * A configuration with its defaults loaded.
     */
    public ConfigurationImpl ()
    {
        this (true);
    }

    /**
     * @param loadDefaults false when a subclass still has values to register
     *     and calls {@link #loadDefaults} itself
     */
    public ConfigurationImpl (boolean loadDefaults)
    {
        // Defaults are applied only to values already registered. A subclass that adds values in
        // its own constructor therefore passes false and calls loadDefaults once they are added.
        if (loadDefaults)
            loadDefaults ();
    }

    /**
     * Names the defaults: the resource <code>&lt;product&gt;.properties</code>,
     * or the one the system property of that name gives.
     */
    protected String getProductName ()
    {
        return "belridex";
    }

    /**
     * Load the default properties resource, overlaid with the system
     * properties.
     */
    protected void loadDefaults ()
    {
        String rsrc = getProductName () + ".properties";
        Properties props = new Properties ();
        try
        {
            // A system property named after the resource, e.g. "belridex.properties", can point
            // the load at another resource.
            rsrc = System.getProperty (rsrc, rsrc);
            // Only a class-path resource is read here, never a file path. A missing resource just
            // gives no defaults.
            Properties found = Configurations.load (rsrc, false);
            if (found != null)
                props.putAll (found);
            // System properties go in last, so they override the resource's entries for the same
            // key.
            props.putAll (System.getProperties ());
        }
        catch (SecurityException se)
        {
        }
        // If a security manager refuses access to system properties, whatever was gathered before
        // the refusal is still applied.
        fromProperties (props);
    }

    protected StringValue addString (String prop)
    {
        return (StringValue) add (new StringValue (prop));
    }

    protected IntValue addInt (String prop)
    {
        return (IntValue) add (new IntValue (prop));
    }

    protected BooleanValue addBoolean (String prop)
    {
        return (BooleanValue) add (new BooleanValue (prop));
    }

    protected StringListValue addStringList (String prop)
    {
        return (StringListValue) add (new StringListValue (prop));
    }

    protected PluginValue addPlugin (String prop)
    {
        return (PluginValue) add (new PluginValue (prop));
    }

    protected PluginListValue addPluginList (String prop)
    {
        return (PluginListValue) add (new PluginListValue (prop));
    }

    private Value add (Value val)
    {
        _values.add (val);
        return val;
    }

    public Value[] getValues ()
    {
        return (Value[]) _values.toArray (new Value[_values.size ()]);
    }

    public Value getValue (String property)
    {
        for (int i = 0; i < _values.size (); i++)
            if (((Value) _values.get (i)).getProperty ().equals (property))
                return (Value) _values.get (i);
        return null;
    }

    public PropertyDescriptor[] getPropertyDescriptors ()
    {
        Value[] vals = getValues ();
        PropertyDescriptor[] pds = new PropertyDescriptor[vals.length];
        for (int i = 0; i < vals.length; i++)
            pds[i] = describe (vals[i]);
        return pds;
    }

    /**
     * The descriptor of one value; the bean name is the part of the key
     * after its last dot, decapitalized. Aliased values list their aliases
     * as "allowedValues".
     */
    private PropertyDescriptor describe (Value val)
    {
        String prop = val.getProperty ();
        // For "a.b.ConnectionURL" the name is "ConnectionURL" and the bean name is
        // "connectionURL".
        String name = prop.substring (prop.lastIndexOf ('.') + 1);
        String bean = Introspector.decapitalize (name);
        PropertyDescriptor pd;
        try
        {
            try
            {
                pd = new PropertyDescriptor (bean, getClass ());
            }
            catch (IntrospectionException ie)
            {
                // Falls back to a descriptor without accessors when this class has no getter and
                // setter for the bean name.
                pd = new PropertyDescriptor (bean, null, null);
            }
        }
        catch (IntrospectionException ie)
        {
            // Reached only when even the bare descriptor is refused, e.g. for an empty bean name
            // from a key that ends in a dot.
            throw new IllegalStateException (ie.toString ());
        }

        // Texts come from the package of the class that declares the getter, so an inherited
        // getter reads its own package's messages.
        Class cls = (pd.getReadMethod () == null) ? getClass ()
            : pd.getReadMethod ().getDeclaringClass ();
        pd.setDisplayName (text (cls, name + ".DisplayName", name));
        pd.setShortDescription (text (cls, name + ".ShortDescription", prop));
        pd.setExpert ("true".equals (text (cls, name + ".Expert", "false")));
        pd.setValue ("propertyType", text (cls, name + ".Type", "General"));

        String[] aliases = val.getAliases ();
        if (aliases.length > 0)
        {
            // Even entries are alias names, so {"none", "0", "all", "-1"} gives {"none", "all"}.
            String[] allowed = new String[aliases.length / 2];
            for (int i = 0; i < allowed.length; i++)
                allowed[i] = aliases[i * 2];
            pd.setValue ("allowedValues", allowed);
        }
        return pd;
    }

    /**
     * The message <code>key</code> of the package of <code>cls</code>, or
     * <code>def</code> when there is none.
     */
    private static String text (Class cls, String key, String def)
    {
        try
        {
            String str = Localizer.forPackage (cls).get (key);
            // A missing message comes back as null or as the key itself; both fall back to the
            // default.
            return (str == null || str.equals (key)) ? def : str;
        }
        catch (RuntimeException re)
        {
            return def;
        }
    }

    public Properties toProperties ()
    {
        Properties props = new Properties ();
        for (int i = 0; i < _values.size (); i++)
        {
            Value val = (Value) _values.get (i);
            // Values with no string form are left out, because Properties refuses null values.
            if (val.getString () != null)
                props.setProperty (val.getProperty (), val.getString ());
        }
        return props;
    }

    public void fromProperties (Properties props)
    {
        // Checked before the null test, so a frozen configuration refuses even a null argument.
        assertNotFrozen ();
        if (props == null)
            return;
        for (int i = 0; i < _values.size (); i++)
        {
            Value val = (Value) _values.get (i);
            String str = props.getProperty (val.getProperty ());
            // Absent keys leave the value as it is. A present but blank entry resets the value to
            // its default through setString.
            if (str != null)
                val.setString (str);
        }
    }

    public void setFrozen (boolean frozen)
    {
        _frozen = frozen;
    }

    /**
     * @throws IllegalStateException when frozen
     */
    protected void assertNotFrozen ()
    {
        if (_frozen)
            throw new IllegalStateException (_loc.get ("frozen"));
    }

    public synchronized void setLogFactory (LogFactory factory)
    {
        _logFactory = factory;
        // The cached logs came from the old factory, so they are dropped and made again on demand.
        _logs = null;
    }

    public synchronized void setCaching (boolean caching)
    {
        _caching = caching;
        if (!caching)
            _logs = null;
    }

    /**
     * The log of the channel, from the log factory if one was set, else
     * from commons-logging's default.
     */
    public synchronized Log getLog (String channel)
    {
        Log log = (_logs == null) ? null : (Log) _logs.get (channel);
        if (log != null)
            return log;
        log = (_logFactory == null) ? LogFactory.getLog (channel)
            : _logFactory.getInstance (channel);
        if (_caching)
        {
            if (_logs == null)
                _logs = new HashMap ();
            _logs.put (channel, log);
        }
        return log;
    }

    /**
     * Drops the logs kept for the channels.
     */
    public synchronized void close ()
    {
        // The configuration stays usable after this, and later getLog calls make fresh logs.
        _logs = null;
    }
}
