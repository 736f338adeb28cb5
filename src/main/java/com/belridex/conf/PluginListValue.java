package com.belridex.conf;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of plugins, written <code>alias(props),alias2,...</code>.
 */
public class PluginListValue
    extends AbstractValue
{
    private static final String[] EMPTY = new String[0];

    private String[] _names = EMPTY;
    private String[] _props = EMPTY;

    public PluginListValue (String prop)
    {
        super (prop);
    }

    /**
     * The unaliased class names, parallel to {@link #getProperties}.
     */
    public String[] getClassNames ()
    {
        return _names;
    }

    /**
     * The properties of each plugin; an entry is null when it has none.
     */
    public String[] getProperties ()
    {
        return _props;
    }

    protected String getInternalString ()
    {
        // An empty list reads as null, so toProperties leaves it out.
        if (_names.length == 0)
            return null;
        StringBuffer buf = new StringBuffer ();
        for (int i = 0; i < _names.length; i++)
        {
            if (i > 0)
                buf.append (',');
            // Class names go back to their alias, e.g. a class aliased "simple" is written
            // "simple(props)".
            buf.append (Configurations.getPlugin (Configurations.alias
                (_names[i], this), _props[i]));
        }
        return buf.toString ();
    }

    /**
     * Entries whose class unaliases to null (e.g. "none") are dropped.
     */
    protected void setInternalString (String str)
    {
        List plugins = Configurations.split (str);
        List names = new ArrayList ();
        List props = new ArrayList ();
        for (int i = 0; i < plugins.size (); i++)
        {
            String plugin = (String) plugins.get (i);
            String name = Configurations.unalias (Configurations.getClassName
                (plugin), this);
            // Entries with properties only, or whose alias maps to null, have no class and are
            // dropped.
            if (name == null)
                continue;
            names.add (name);
            props.add (Configurations.getProperties (plugin));
        }
        // Both arrays are replaced whole and stay parallel. Null or blank input leaves them empty.
        _names = (String[]) names.toArray (new String[names.size ()]);
        _props = (String[]) props.toArray (new String[props.size ()]);
    }
}
