package kodo.jdbc.ide;

import com.belridex.ide.util.IconManager;

/**
 * Manager for the default icons and for package-specific icons.
 *
 * @see IconManager
 */
public class Icons {

    /**
     * Created on the first call to getInstance; every accessor shares this one instance.
     */
    private static Icons _instance;
    private IconManager _icon;
    private IconManager _schema;
    private IconManager _meta;

    protected Icons() {
        _icon = IconManager.forClass(getClass());

        try {
            // Icons for each package are resolved relative to a class in that package, so this
            // class must be loadable.
            Class clazz = Class.forName ("kodo.jdbc.ide.schema.TableComponent");
            _schema = IconManager.forClass(clazz);
        } catch (ClassNotFoundException e) {
            // A missing package class is rethrown as an error, so no accessor ever returns a null
            // manager.
            throw new NoClassDefFoundError(e.getMessage());
        }

        try {
            Class clazz = Class.forName ("kodo.jdbc.ide.meta.MetaDataIde");
            _meta = IconManager.forClass(clazz);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Singleton.
     */
    private static Icons getInstance() {
        // Lazy creation: the three managers are built only when an accessor is first called.
        if (_instance == null)
            _instance = new Icons();
        return _instance;
    }

    /**
     * Get the default IconManager.
     */
    public static IconManager getIde() {
        return getInstance()._icon;
    }

    /**
     * Get the IconManager for the metadata package.
     */
    public static IconManager getMetaData() {
        return getInstance()._meta;
    }

    /**
     * Get the IconManager for the schema package.
     */
    public static IconManager getSchema() {
        return getInstance()._schema;
    }
}
