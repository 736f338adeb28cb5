/*
 * Column editor for the "version-number" mapping type. It passes the "versionnum" localizer key
 * and the "columnsel" key to ColumnEditor.
 */
package kodo.jdbc.ide.meta.map;

import kodo.jdbc.ide.meta.ColumnSelector;

import serp.util.Localizer;

public class VersionNumberEditor
    extends ColumnEditor
{

    private static final Localizer _loc = Localizer.forPackage
        (VersionNumberEditor.class);

    public VersionNumberEditor(ColumnSelector[] sels) {
        super("version-number", "column", _loc, "versionnum", "columnsel",
            sels);
    }
}
