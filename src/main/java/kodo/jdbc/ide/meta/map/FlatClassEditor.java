/*
 * Represents the "flat" class mapping. It overrides only the mapping type string and the label and
 * description. Both come from a single localized label that is resolved once when the class
 * initializes.
 */
package kodo.jdbc.ide.meta.map;

import com.belridex.ide.util.SLabel;

import kodo.jdbc.ide.meta.NoneEditor;

import serp.util.Localizer;

/**
 * Flat mapping.
 *
 */
public class FlatClassEditor
    extends NoneEditor
{
    private static final Localizer _loc = Localizer.forPackage
        (FlatClassEditor.flatClassEditorClass == null
            ? (FlatClassEditor.flatClassEditorClass =
            loadClass("kodo.jdbc.ide.meta.map.FlatClassEditor"))
            : FlatClassEditor.flatClassEditorClass);
    /**
     * This is declared after _loc, and static initializers run in textual order, so the localizer
     * already exists when this label is looked up.
     */
    private static final SLabel _label = SLabel.get(_loc, "flatclass");
    static Class flatClassEditorClass;

    public String getMappingType()
    {
        return "flat";
    }

    public String getLabel()
    {
        return _label.getLabel();
    }

    public String getTypeDescription()
    {
        return _label.getDesc();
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
