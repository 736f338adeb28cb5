/*
 * Provides a "none" mapping editor whose description is read from the "transactionalnone-desc"
 * entry. install casts the object to FieldMetaData and acts only when the field's management value
 * differs from 3. A management value of 3 leaves installed exactly as earlier factories left it.
 * Factories that run after this one can still add editors next to it.
 */
package kodo.jdbc.ide.meta.map;

import java.util.Collection;

import kodo.jdbc.ide.meta.ColumnSelector;
import kodo.jdbc.ide.meta.NoneEditor;
import kodo.jdbc.ide.meta.TableSelector;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOMetaDataRepository;

import serp.util.Localizer;

/**
 * Sole editor offered for fields whose management is not 3; replaces any
 * editors installed before it.
 */
public class TransactionalNoneEditor
    extends NoneEditor
    implements InstallFactory
{
    /**
     * This public constant is the value that getMappingType returns.
     */
    public static final String TYPE = "none";

    private static final Localizer _loc = Localizer.forPackage
        (BlobEditor.class);

    public String getMappingType() {
        return TYPE;
    }

    public String getTypeDescription() {
        return _loc.get("transactionalnone-desc");
    }

    public void install(Object uo, Collection installed) {
        FieldMetaData fmd = (FieldMetaData) uo;

        if (fmd.getManagement() != 3) {
            installed.clear();
            installed.add(this);
        }
    }

    public static InstallFactory getInstallFactory
        (JDOMetaDataRepository repos, TableSelector[] tables,
        ColumnSelector[] cols) {
        return new TransactionalNoneEditor();
    }
}
