/*
 * Foreign-key editor for the "vertical" mapping type. It is set up with the strings "table" and
 * "ref-column" and receives both table and column selectors.
 */
package kodo.jdbc.ide.meta.map;

import kodo.jdbc.ide.meta.ColumnSelector;
import kodo.jdbc.ide.meta.TableSelector;

import serp.util.Localizer;

public class VerticalClassEditor
    extends ForeignKeyEditor
{

    private static final Localizer _loc = Localizer.forPackage
        (VerticalClassEditor.class);

    public VerticalClassEditor(TableSelector[] tables, ColumnSelector[] cols) {
        super("vertical", "table", "ref-column", _loc, "vertical", tables,
            cols);
    }
}
