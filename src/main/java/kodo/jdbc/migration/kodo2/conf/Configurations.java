package kodo.jdbc.migration.kodo2.conf;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import kodo.jdbc.migration.kodo2.util.FatalUserException;

import serp.util.Localizer;
import serp.util.Options;

/**
 * Helpers for old-format plugin strings: parsing, JNDI look-ups and
 * making configured instances.
 */
public class Configurations
{
    private static final Localizer _loc = Localizer.forPackage
        (Configurations.class);

    /**
     * Parse <code>A=1, B="x y"</code> or <code>A=1 B="x y"</code> into
     * options; null or blank gives none.
     */
    public static Options parseOptions (String props)
    {
        // unquoted spaces before a key separate properties, as commas do
        return com.belridex.conf.Configurations.parseProperties ((props == null)
            ? null : props.replaceAll ("\\s+(?=[^\\s,=\"]+=)"
            + "(?=([^\"]*\"[^\"]*\")*[^\"]*$)", ","));
    }

    /**
     * The object bound to the given JNDI name, or null if none is.
     */
    public static Object lookup (String name)
    {
        // Blank names give null without building a naming context.
        if (name == null || name.trim ().length () == 0)
            return null;
        try
        {
            return new InitialContext ().lookup (name);
        }
        catch (NamingException ne)
        {
            // Any naming failure, not only an unbound name, gives null.
            return null;
        }
    }

    /**
     * A new instance of the named class, its bean properties set from
     * <code>props</code> (which may be null).
     */
    public static Object createInstance (String className, String props,
        ClassLoader loader)
    {
        Object obj;
        try
        {
            // Loaded and initialized through the given loader; the class needs a public
            // no-argument constructor.
            obj = Class.forName (className, true, loader).newInstance ();
        }
        catch (Exception e)
        {
            // Any failure to load or make the class becomes a user error naming it.
            throw new FatalUserException (_loc.get ("bad-plugin",
                className), e);
        }
        configureInstance (obj, props);
        return obj;
    }

    /**
     * Set the parsed properties into the bean; keys without a setter are
     * ignored.
     */
    public static void configureInstance (Object obj, String props)
    {
        // Blank properties leave the bean as it was made.
        if (props == null || props.trim ().length () == 0)
            return;
        try
        {
            parseOptions (props).setInto (obj);
        }
        catch (RuntimeException re)
        {
            // The message names both the bean class and the property string.
            throw new FatalUserException (_loc.get ("bad-props",
                obj.getClass ().getName (), props), re);
        }
    }
}
