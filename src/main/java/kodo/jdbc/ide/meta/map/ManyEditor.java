/*
 * Extends the collection editor chain with an optional element reference. Subclasses call the
 * inherited ordering and meta setters and setElementInfo in their constructors. When newComponents
 * later runs, the element reference is appended after the foreign-key reference, meta column and
 * order column that the parents contributed. The element reference uses the same column selectors
 * as the main reference and has its own source and target labels.
 */
package kodo.jdbc.ide.meta.map;

import com.belridex.ide.util.SLabel;

import java.util.Collection;

import kodo.jdbc.ide.meta.ColumnSelector;
import kodo.jdbc.ide.meta.ReferenceComponent;
import kodo.jdbc.ide.meta.TableSelector;

import serp.util.Localizer;

/**
 * Many mapping superclass.
 */
public class ManyEditor
    extends AbstractCollectionEditor
{
    private static final Localizer _loc = Localizer.forPackage
        (ManyEditor.manyEditorClass == null
            ? (ManyEditor.manyEditorClass =
            loadClass("kodo.jdbc.ide.meta.map.ManyEditor"))
            : ManyEditor.manyEditorClass);

    private String _elementAttr;
    private SLabel _elementSourceLabel;
    private SLabel _elementTargetLabel;
    static Class manyEditorClass;

    public ManyEditor(String type, String colAttr,
        Localizer loc, String infoKey, ColumnSelector[] cols)
    {
        super(type, null, colAttr, loc, infoKey, null, cols);
    }

    public ManyEditor(String type, String tableAttr,
        String colAttr, Localizer loc, String infoKey,
        TableSelector[] tables, ColumnSelector[] cols)
    {
        super(type, tableAttr, colAttr, loc, infoKey, tables, cols);
    }

    /**
     * This method is called by subclasses that have element info
     * to specify the comp this class will use, as well as the
     * source and target labels for that comp.
     */
    public void setElementInfo (String attr, SLabel source, SLabel target)
    {
        _elementAttr = attr;
        _elementSourceLabel = source;
        _elementTargetLabel = target;
    }

    protected Collection newComponents ()
    {
        Collection all = super.newComponents ();

        // If setElementInfo was never called, the attribute stays null and the list from the
        // parents is returned unchanged.
        if (_elementAttr != null)
        {
            // The selectors come through getColumnSelectors because the array is private to the
            // foreign-key editor. This reference receives only the attribute and the column
            // selectors, not the table ones.
            ReferenceComponent comp = new ReferenceComponent
		(_elementAttr, getColumnSelectors ());
            comp.setSourceLabel(_elementSourceLabel);
            comp.setTargetLabel(_elementTargetLabel);
            all.add(comp);
        }

        return all;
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
