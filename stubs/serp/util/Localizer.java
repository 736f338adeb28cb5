// Stand-in for serp.util.Localizer (serp's utilities that the served serp 1.15.1 jar lacks).
package serp.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of a package, read from its <code>localizer.properties</code>
 * through the class loader of a class of that package. A message with
 * arguments is formatted by {@link MessageFormat}, so its quotes must be
 * doubled; a message without arguments is returned as written.
 */
public class Localizer
{
    private final ResourceBundle _bundle;

    private Localizer (ResourceBundle bundle)
    {
        _bundle = bundle;
    }

    /**
     * The localizer for the package of the given class.
     */
    public static Localizer forPackage (Class cls)
    {
        String name = cls.getName ();
        int dot = name.lastIndexOf ('.');
        String base = (dot == -1) ? "localizer"
            : name.substring (0, dot + 1) + "localizer";
        ClassLoader loader = cls.getClassLoader ();
        if (loader == null)
            loader = ClassLoader.getSystemClassLoader ();
        try
        {
            return new Localizer (ResourceBundle.getBundle (base,
                Locale.getDefault (), loader));
        }
        catch (MissingResourceException mre)
        {
            return new Localizer (null);
        }
    }

    /**
     * The message of the given key, or the key itself if it has none.
     */
    public String get (String key)
    {
        return get (key, (Object[]) null);
    }

    public String get (String key, Object arg)
    {
        return get (key, new Object[] { arg });
    }

    public String get (String key, Object arg1, Object arg2)
    {
        return get (key, new Object[] { arg1, arg2 });
    }

    public String get (String key, Object arg1, Object arg2, Object arg3)
    {
        return get (key, new Object[] { arg1, arg2, arg3 });
    }

    public String get (String key, Object[] args)
    {
        try
        {
            return message (key, args);
        }
        catch (MissingResourceException mre)
        {
            return key;
        }
    }

    /**
     * The message of the given key.
     *
     * @throws MissingResourceException if the key has no message
     */
    public String getFatal (String key)
    {
        return message (key, null);
    }

    public String getFatal (String key, Object arg)
    {
        return message (key, new Object[] { arg });
    }

    private String message (String key, Object[] args)
    {
        if (_bundle == null)
            throw new MissingResourceException (key, Localizer.class.getName (),
                key);
        String msg = _bundle.getString (key);
        return (args == null) ? msg : MessageFormat.format (msg, args);
    }
}
