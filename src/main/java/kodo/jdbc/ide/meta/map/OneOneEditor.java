/*
 * Offers a one-to-one foreign-key editor for fields with type code TYPE_FCO. getInstallFactory
 * returns a private Factory that builds one editor up front and adds that same instance to
 * installed for every field that qualifies. The second constructor argument is null here, where
 * the sibling editors pass "table".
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
 * Foreign-key editor for fields with type code TYPE_FCO. It is offered through a separate factory,
 * since the editor itself does not implement InstallFactory.
 */
public class OneOneEditor
    extends ForeignKeyEditor
{

    private static final Localizer _loc = Localizer.forPackage
        (OneOneEditor.class);

    public OneOneEditor(TableSelector[] tables, ColumnSelector[] cols) {
        super("one-one", null, "column", _loc, "oneone", tables, cols);
    }

    public static InstallFactory getInstallFactory
        (JDOMetaDataRepository repos, TableSelector[] tables,
        ColumnSelector[] cols) {
        return new Factory(tables, cols);
    }

    private static class Factory
        implements InstallFactory
    {
        /**
         * The editor is created once in the Factory constructor and then reused by every install
         * call on this factory.
         */
        private OneOneEditor _one;

        Factory(TableSelector[] tables, ColumnSelector[] cols) {
            _one = new OneOneEditor(tables, cols);
        }

        public void install(Object uo, Collection installed) {
            if (!(uo instanceof FieldMetaData))
                return;
            FieldMetaData fmd = (FieldMetaData) uo;
            if (fmd.getTypeCode() != JDOTypes.TYPE_FCO)
                return;
            installed.add(_one);
        }
    }
}
