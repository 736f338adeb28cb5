/*
 * Column editor for the "version-date" mapping type. It only fixes the ColumnEditor arguments and
 * takes its column selectors from the caller.
 */
package kodo.jdbc.ide.meta.map;

import kodo.jdbc.ide.meta.ColumnSelector;

import serp.util.Localizer;

public class VersionDateEditor
    extends ColumnEditor
{

    private static final Localizer _loc = Localizer.forPackage
        (VersionDateEditor.class);

    public VersionDateEditor(ColumnSelector[] sels) {
        super("version-date", "column", _loc, "versiondate", "columnsel",
            sels);
    }
}
