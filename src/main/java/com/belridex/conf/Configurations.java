package com.belridex.conf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import serp.util.Localizer;
import serp.util.Options;

/**
 * Static helpers for plugin strings, aliases, plugin creation and
 * command-line configuration.
 */
public final class Configurations
{
    private static final Localizer _loc = Localizer.forPackage
        (Configurations.class);

    private Configurations ()
    {
    }

    /**
     * The class name of a plugin string <code>cls(props)</code>; null for
     * a null or blank plugin, or one of properties alone (<code>K=V</code>).
     */
    public static String getClassName (String plugin)
    {
        // E.g. "com.x.Foo(a=1)" gives "com.x.Foo", "a=1" and "(a=1)" give null, and "Foo(a=1" is
        // refused.
        if (plugin == null || plugin.trim ().length () == 0)
            return null;
        plugin = plugin.trim ();
        // The first parenthesis splits the string, so any parentheses inside the properties stay
        // with them.
        int paren = plugin.indexOf ('(');
        if (paren == -1)
            return (plugin.indexOf ('=') == -1) ? plugin : null;
        if (!plugin.endsWith (")"))
            throw new IllegalArgumentException (_loc.get ("bad-plugin",
                plugin));
        String name = plugin.substring (0, paren).trim ();
        return (name.length () == 0) ? null : name;
    }

    /**
     * The properties of a plugin string <code>cls(props)</code>, or the
     * string itself when it holds properties alone; else null.
     */
    public static String getProperties (String plugin)
    {
        if (plugin == null)
            return null;
        plugin = plugin.trim ();
        int paren = plugin.indexOf ('(');
        if (paren == -1)
            return (plugin.indexOf ('=') == -1) ? null : plugin;
        if (!plugin.endsWith (")"))
            throw new IllegalArgumentException (_loc.get ("bad-plugin",
                plugin));
        // Empty parentheses, as in "Foo()", give an empty string, not null.
        return plugin.substring (paren + 1, plugin.length () - 1).trim ();
    }

    /**
     * The plugin string <code>cls(props)</code>, or just the class name
     * or the properties when the other is missing.
     */
    public static String getPlugin (String cls, String props)
    {
        // When both parts are null the result is null.
        if (props == null || props.trim ().length () == 0)
            return cls;
        if (cls == null)
            return props;
        return cls + "(" + props + ")";
    }

    /**
     * The alias whose value is <code>str</code>, or <code>str</code>
     * itself when none matches.
     */
    public static String alias (String str, Value val)
    {
        String[] aliases = (val == null) ? null : val.getAliases ();
        for (int i = 0; aliases != null && i < aliases.length; i += 2)
            if ((str == null) ? aliases[i + 1] == null
                : str.equals (aliases[i + 1]))
                return aliases[i];
        return str;
    }

    /**
     * The value of the alias <code>str</code>, or <code>str</code> itself
     * when it is no alias.
     */
    public static String unalias (String str, Value val)
    {
        // Null is never looked up, and matching is exact and case-sensitive.
        String[] aliases = (val == null || str == null) ? null
            : val.getAliases ();
        for (int i = 0; aliases != null && i < aliases.length; i += 2)
            if (str.equals (aliases[i]))
                return aliases[i + 1];
        return str;
    }

    /**
     * Parse <code>K=V, K2="a,b"</code> into options; quotes allow commas
     * in a value.
     */
    public static Options parseProperties (String props)
    {
        Options opts = new Options ();
        List pairs = split (props);
        for (int i = 0; i < pairs.size (); i++)
        {
            String pair = (String) pairs.get (i);
            int eq = pair.indexOf ('=');
            // A missing '=' or an empty key, as in "=v", is refused. Only the first '=' splits, so
            // "a=b=c" sets a to "b=c".
            if (eq <= 0)
                throw new IllegalArgumentException (_loc.get ("bad-property",
                    pair));
            String val = pair.substring (eq + 1).trim ();
            // One pair of enclosing quotes is stripped, so a quoted a,b becomes a,b. Quotes inside
            // the value stay.
            if (val.length () > 1 && val.startsWith ("\"")
                && val.endsWith ("\""))
                val = val.substring (1, val.length () - 1);
            opts.setProperty (pair.substring (0, eq).trim (), val);
        }
        return opts;
    }

    /**
     * Create a plugin of the given class with no properties and no
     * configuration; null for a null class name.
     */
    public static Object createInstance (String cls, ClassLoader loader)
    {
        return createInstance (cls, null, null, loader);
    }

    /**
     * Create a plugin of the given class and configure it through
     * {@link #configureInstance}; null for a null class name.
     */
    public static Object createInstance (String cls, String props,
        Configuration conf, ClassLoader loader)
    {
        if (cls == null || cls.trim ().length () == 0)
            return null;
        // With no loader given, the thread's context loader is used, else this class's loader.
        if (loader == null)
            loader = getLoader ();
        Object obj;
        try
        {
            // The class is initialized and needs a public no-argument constructor.
            obj = Class.forName (cls.trim (), true, loader).getConstructor ()
                .newInstance ();
        }
        catch (Exception e)
        {
            // An exception thrown by the constructor is unwrapped so the message names the real
            // cause.
            Throwable t = (e instanceof InvocationTargetException)
                ? e.getCause () : e;
            throw new IllegalArgumentException (_loc.get ("create-failed",
                cls, t.toString ()), t);
        }
        configureInstance (obj, conf, props);
        return obj;
    }

    /**
     * Set the bean properties <code>props</code> into <code>obj</code>.
     * A {@link Configurable} with a configuration is told in the order
     * start, properties, set configuration, end.
     */
    public static void configureInstance (Object obj, Configuration conf,
        String props)
    {
        // Configurable hooks run only when a configuration is given; otherwise only the properties
        // are set.
        Configurable c = (obj instanceof Configurable && conf != null)
            ? (Configurable) obj : null;
        if (c != null)
            c.startConfiguration ();
        if (props != null && props.trim ().length () > 0)
        {
            try
            {
                parseProperties (props).setInto (obj);
            }
            catch (RuntimeException re)
            {
                throw new IllegalArgumentException (_loc.get ("bad-bean",
                    obj.getClass ().getName (), props), re);
            }
        }
        if (c != null)
        {
            c.setConfiguration (conf);
            c.endConfiguration ();
        }
    }

    /**
     * Set <code>conf</code> from the options: first the properties file or
     * resource of <code>-properties</code> (<code>-p</code>), then each
     * option named by a value's full key or the part after its last dot.
     * The options used are removed; the rest stay for the caller.
     */
    public static void populateConfiguration (Configuration conf,
        Options opts)
    {
        Properties props = new Properties ();
        String name = opts.removeProperty ("properties", "p", null);
        if (name != null)
        {
            // Tried as a file path first, then as a class-path resource. Finding neither is an
            // error.
            Properties file = load (name, true);
            if (file == null)
                throw new IllegalArgumentException (_loc.get ("no-props",
                    name));
            props.putAll (file);
        }

        Value[] vals = conf.getValues ();
        for (int i = 0; i < vals.length; i++)
        {
            String key = vals[i].getProperty ();
            // Matched by the full key or by its last part, so "a.b.Name" is also set by "Name".
            String val = opts.removeProperty (key, key.substring
                (key.lastIndexOf ('.') + 1), null);
            if (val != null)
                props.setProperty (key, val);
        }
        // One call for all values, so values named nowhere keep their setting.
        conf.fromProperties (props);
    }

    /**
     * The file of the given name: the path itself when it exists, else the
     * file of a resource of that name, else the path as given (for
     * writing). Null for a null name.
     */
    public static File getFile (String name, ClassLoader loader)
    {
        if (name == null)
            return null;
        File file = new File (name);
        if (file.exists ())
            return file;
        URL url = ((loader == null) ? getLoader () : loader).getResource
            (name);
        if (url != null && "file".equals (url.getProtocol ()))
        {
            try
            {
                // The URL path is percent-encoded, e.g. "%20" for a space, and must be decoded to
                // name the file.
                return new File (URLDecoder.decode (url.getPath (), "UTF-8"));
            }
            catch (IOException ioe)
            {
            }
        }
        // Returned even when the file is missing, so a caller can create it at that path.
        return file;
    }

    /**
     * Look up the given name in JNDI; null for a null or blank name.
     */
    public static Object lookup (String name)
    {
        if (name == null || name.trim ().length () == 0)
            return null;
        try
        {
            return new InitialContext ().lookup (name);
        }
        catch (NamingException ne)
        {
            throw new IllegalArgumentException (_loc.get ("lookup-failed",
                name), ne);
        }
    }

    /**
     * Split at the commas that are neither quoted nor in parentheses;
     * trimmed, empty parts dropped.
     */
    static List split (String str)
    {
        List parts = new ArrayList ();
        if (str == null)
            return parts;
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        // The loop runs one past the end and treats that position as a comma, so the last part is
        // flushed: "a(x,y), b" gives "a(x,y)" and "b".
        for (int i = 0; i <= str.length (); i++)
        {
            char c = (i == str.length ()) ? ',' : str.charAt (i);
            if (c == '"')
                quoted = !quoted;
            else if (!quoted && c == '(')
                depth++;
            else if (!quoted && c == ')' && --depth < 0)
                break;
            else if (!quoted && depth == 0 && c == ',')
            {
                if (str.substring (start, i).trim ().length () > 0)
                    parts.add (str.substring (start, i).trim ());
                start = i + 1;
            }
        }
        if (depth != 0 || quoted)
            throw new IllegalArgumentException (_loc.get ("bad-plugin",
                str));
        return parts;
    }

    /**
     * Load the named properties file (when <code>file</code> is set) or
     * class-path resource; null when neither exists.
     */
    static Properties load (String name, boolean file)
    {
        try
        {
            InputStream in;
            // Only a regular file is read as a file. Anything else is looked up as a resource.
            if (file && new File (name).isFile ())
                in = new FileInputStream (name);
            else
                in = getLoader ().getResourceAsStream (name);
            if (in == null)
                return null;
            try
            {
                Properties props = new Properties ();
                props.load (in);
                return props;
            }
            finally
            {
                // Closed even when parsing fails.
                in.close ();
            }
        }
        catch (IOException ioe)
        {
            throw new IllegalArgumentException (_loc.get ("props-failed",
                name), ioe);
        }
    }

    /**
     * The thread's context class loader, else the loader of this class.
     */
    private static ClassLoader getLoader ()
    {
        ClassLoader loader = Thread.currentThread ().getContextClassLoader ();
        return (loader == null) ? Configurations.class.getClassLoader ()
            : loader;
    }
}
