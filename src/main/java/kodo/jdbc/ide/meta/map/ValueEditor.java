/*
 * Offers a single-column editor for fields whose own type code passes Mappings.isValue. install
 * ignores anything that is not FieldMetaData and otherwise adds the editor when the check passes;
 * it never removes entries. getInstallFactory uses only the column selectors and ignores the
 * repository and the table selectors.
 */
package kodo.jdbc.ide.meta.map;

import java.util.Collection;

import kodo.jdbc.ide.meta.ColumnSelector;
import kodo.jdbc.ide.meta.TableSelector;
import kodo.jdbc.meta.Mappings;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOMetaDataRepository;

import serp.util.Localizer;

public class ValueEditor
    extends ColumnEditor
    implements InstallFactory
{

    private static final Localizer _loc = Localizer.forPackage
        (ValueEditor.class);

    public ValueEditor(ColumnSelector[] sels) {
        super("value", "column", _loc, "value", "columnsel", sels);
    }

    public void install(Object uo, Collection installed) {
        if (!(uo instanceof FieldMetaData))
            return;

        if (Mappings.isValue(((FieldMetaData) uo).getTypeCode()))
            installed.add(this);
    }

    public static InstallFactory getInstallFactory
        (JDOMetaDataRepository repos, TableSelector[] tables,
        ColumnSelector[] cols) {
        return new ValueEditor(cols);
    }
}
