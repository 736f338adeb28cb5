/*
 * Offers a single-column "blob" mapping whose column, under the "column" attribute, is picked from
 * the given column selectors. As an install factory it adds itself for any user object without
 * checking the field type. getInstallFactory builds a new editor on each call and uses only the
 * column selectors.
 */
package kodo.jdbc.ide.meta.map;

import java.util.Collection;

import kodo.jdbc.ide.meta.ColumnSelector;
import kodo.jdbc.ide.meta.TableSelector;
import kodo.meta.JDOMetaDataRepository;

import serp.util.Localizer;

/**
 * Column mapping for blob values.
 *
 */
public class BlobEditor
    extends ColumnEditor
    implements InstallFactory
{
    private static final Localizer _loc = Localizer.forPackage
        (BlobEditor.blobEditorClass == null
            ? (BlobEditor.blobEditorClass = loadClass("kodo.jdbc.ide.meta.map.BlobEditor"))
            : BlobEditor.blobEditorClass);
    static Class blobEditorClass;

    public BlobEditor(ColumnSelector[] sels)
    {
        super("blob", "column", _loc, "blob", "columnsel", sels);
    }

    public void install(Object uo, Collection installed)
    {
        // There is no type test here, so this editor is added even for null or for objects that
        // are not field metadata.
        installed.add(this);
    }

    public static InstallFactory getInstallFactory(JDOMetaDataRepository
        repos, TableSelector[] tables, ColumnSelector[] cols)
    {
        return new BlobEditor(cols);
    }

    // Generated from Class.forName(String)
    static Class loadClass(String className)
    {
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
