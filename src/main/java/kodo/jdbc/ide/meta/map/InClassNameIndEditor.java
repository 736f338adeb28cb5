/*
 * Provides the "in-class-name" indicator mapping as a single column, named by the "column"
 * attribute and chosen from the given selectors. All of its behavior comes from the column editor.
 * This class only fixes the type string and the localizer keys for its info and help labels.
 */
package kodo.jdbc.ide.meta.map;

import kodo.jdbc.ide.meta.ColumnSelector;

import serp.util.Localizer;

/**
 * Column mapping for inheritance indicator.
 *
 */
public class InClassNameIndEditor
    extends ColumnEditor
{
    private static final Localizer _loc = Localizer.forPackage
        (InClassNameIndEditor.inClassNameIndEditorClass == null
            ? (InClassNameIndEditor.inClassNameIndEditorClass =
            loadClass("kodo.jdbc.ide.meta.map.InClassNameIndEditor"))
            : InClassNameIndEditor.inClassNameIndEditorClass);
    static Class inClassNameIndEditorClass;

    public InClassNameIndEditor(ColumnSelector[] sels)
    {
        super("in-class-name", "column", _loc, "inclassname", "columnsel", sels);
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
