package kodo.jdbc.migration.kodo2.meta;

import kodo.jdbc.migration.kodo2.util.ClassResolver;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import serp.util.Localizer;

/**
 * Extension of <code>MetaDataParser</code> for use with other formats
 * that contain nested &lt;class&gt; elements.
 *
 */
public abstract class CFMetaDataParser extends MetaDataParser {

    /**
     * Cached the same way as in StatementWrapper. _cfMetaDataParserClass has no initializer, so
     * the assignment made here is kept.
     */
    private static Localizer _loc =
            Localizer.forPackage(CFMetaDataParser._cfMetaDataParserClass == null
                    ? (CFMetaDataParser._cfMetaDataParserClass =
                    loadClass("kodo.jdbc.migration.kodo2.meta.CFMetaDataParser"))
                    : CFMetaDataParser._cfMetaDataParserClass);

    private String _package = null;
    private String _className = null;

    public CFMetaDataParser(ClassResolver resolver) {
        super(resolver);
    }

    protected void startElement(String name, Attributes attrs)
            throws SAXException {
        try {
            if ("package".equals(name))
                _package = attrs.getValue("name");
            else if ("class".equals(name)) {
                // Set before startClass, so getDeclaredClass already returns the new name inside
                // startClass.
                _className = attrs.getValue("name");
                startClass(_className, attrs);
            } else
                startClassElement(name, attrs);
        } catch (SAXException se) {
            throw se;
        }
    }

    protected void endElement(String name)
            throws SAXException {
        try {
            if ("package".equals(name))
                _package = null;
            else if ("class".equals(name)) {
                // Cleared only after endClass returns, so getDeclaredClass is still valid inside
                // endClass.
                endClass(_className);
                _className = null;
            } else
                endClassElement(name);
        } catch (SAXException se) {
            throw se;
        } catch (NullPointerException npe) {
            // A NullPointerException from a subclass handler is passed to throwException as a
            // localized parse error naming the element.
            throwException(_loc.get("parse-error", name));
        }
    }

    /**
     * Start a new class element.
     */
    protected abstract void startClass(String name, Attributes attrs)
            throws SAXException;

    /**
     * End the currently parsed class.
     */
    protected abstract void endClass(String name)
            throws SAXException;

    /**
     * Intercept the start of an element within a class.
     */
    protected abstract void startClassElement(String name, Attributes attrs)
            throws SAXException;

    /**
     * Intercept the end of an element within a class.
     */
    protected abstract void endClassElement(String elem)
            throws SAXException;

    /**
     * Reset device to prepare for parsing another document.
     */
    protected void reset() {
        // Clears the inherited state first, then the package and class last seen.
        super.reset();
        _package = null;
        _className = null;
    }

    /**
     * Return the class that we're currently parsing, or null if none.
     */
    protected String getDeclaredClass() {
        return _className;
    }

    /**
     * Return the current package, or null if none.
     */
    protected String getDeclaredPackage() {
        return _package;
    }

    /**
     * Returns the Class instance for the given resolved class name.
     * This will prepend the declared package as necessary.
     */
    protected Class classForName(String name)
            throws SAXException {
        if (name == null)
            return null;
        // Only a null name returns null. Any other name that cannot be resolved goes to
        // throwException.
        Class c = classForName(name, _package, getClassResolver());

        if (c == null)
            throwException(_loc.get("invalid-class", name));
        return c;
    }

    public static Class classForName(String name, String pkg,
                                     ClassResolver resolver) {
        if (name == null)
            return null;
        return classForName(name, new String[]{pkg}, resolver);
    }

    public static Class classForName(String name, Class forClass,
                                     ClassResolver resolver) {
        if (name == null)
            return null;
        return classForName(name, new String[]{forClass.getPackage().getName()}, resolver);
    }


    /**
     * Get the class for the given name.
     *
     * @param name     the class name; if it lacks a package, a list of common
     *                 packages will be checked
     * @param pkgs     packages that the class name should be assumed to be in
     * @param resolver resolver to use
     */
    public static Class classForName(String name, String[] pkgs,
                                     ClassResolver resolver) {
        if (name == null)
            return null;

        // Lookup order. A name with a dot is tried only as given. A bare name is tried in pkgs,
        // then as given, then in java.lang, java.util and java.math. For example, "Date" with pkgs
        // {"p"} tries "p.Date", "Date", "java.lang.Date", then "java.util.Date".
        boolean fullName = name.indexOf('.') != -1;
        boolean noPackage = pkgs == null || pkgs.length == 0;

        // first, try it as the name
        if (fullName || noPackage) {
            try {
                // A RuntimeException from the resolver is treated as "not found" so the lookup
                // moves on to the next candidate.
                if (resolver.canResolveClass(name))
                    return resolver.resolveClass(name);
            } catch (RuntimeException re) {
            }
        }

        // otherwise, try in the packages
        if (!fullName && !noPackage) {
            try {
                // A RuntimeException here ends the scan of pkgs, so the remaining entries are
                // skipped.
                for (int i = 0; pkgs != null && i < pkgs.length; i++)
                    if (resolver.canResolveClass(pkgs[i] + "." + name))
                        return resolver.resolveClass(pkgs[i] + "." + name);
            } catch (RuntimeException re) {
            }
        }

        // then try as a general name
        try {
            // Guarded so a bare name with no packages is not tried as given a second time.
            if (!fullName && !noPackage)
                if (resolver.canResolveClass(name))
                    return resolver.resolveClass(name);
        } catch (RuntimeException re) {
        }

        // lastly, try in the standard packages
        if (!fullName) {
            // Each prefix already ends in a dot and is joined directly to the name.
            String[] packages = new String[]
                    {
                            "java.lang.",
                            "java.util.",
                            "java.math.",
                    };
            for (int i = 0; i < packages.length; i++)
                try {
                    if (resolver.canResolveClass(packages[i] + name))
                        return resolver.resolveClass(packages[i] + name);
                } catch (RuntimeException re) {
                }
        }

        return null;
    }

    static Class _cfMetaDataParserClass;

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
