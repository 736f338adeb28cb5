/*
 * Offers a single-column "clob" mapping picked from column selectors, and installs itself only for
 * string-typed fields. A caller gets an instance from getInstallFactory, which uses only the
 * column selectors. It then calls install with the user object being edited and a collection that
 * gathers the matching editors.
 */
package kodo.jdbc.ide.meta.map;

import java.util.Collection;

import kodo.jdbc.ide.meta.ColumnSelector;
import kodo.jdbc.ide.meta.TableSelector;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOMetaDataRepository;
import kodo.meta.JDOTypes;

import serp.util.Localizer;

/**
 * Column mapping for clob values.
 *
 */
public class ClobEditor
    extends ColumnEditor
    implements InstallFactory
{
    private static final Localizer _loc = Localizer.forPackage
        (ClobEditor.clobEditorClass == null
            ? (ClobEditor.clobEditorClass = loadClass("kodo.jdbc.ide.meta.map.ClobEditor"))
            : ClobEditor.clobEditorClass);
    static Class clobEditorClass;

    public ClobEditor(ColumnSelector[] sels)
    {
        super("clob", "column", _loc, "clob", "columnsel", sels);
    }

    /**
     * Only installs for field metadata whose type code is TYPE_STRING; any other object or code
     * adds nothing.
     */
    public void install(Object uo, Collection installed)
    {
        // The instanceof test also fails for null, so a null user object installs nothing.
        if (!(uo instanceof FieldMetaData))
            return;
        if (((FieldMetaData) uo).getTypeCode() == JDOTypes.TYPE_STRING)
            installed.add(this);
    }

    public static InstallFactory getInstallFactory(JDOMetaDataRepository
        repos, TableSelector[] tables, ColumnSelector[] cols)
    {
        return new ClobEditor(cols);
    }

    // Generated from Class.forName(String)
    static Class loadClass(String className)
    {
        // A lookup failure is wrapped in NoClassDefFoundError so it can propagate from the static
        // initializer without being declared.
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
