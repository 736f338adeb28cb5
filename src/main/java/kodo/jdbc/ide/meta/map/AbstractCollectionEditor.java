package kodo.jdbc.ide.meta.map;

import com.belridex.ide.util.SLabel;

import java.util.Collection;

import kodo.jdbc.ide.meta.ColumnSelector;
import kodo.jdbc.ide.meta.OptionalSchemaComponent;
import kodo.jdbc.ide.meta.TableSelector;

import serp.util.Localizer;

/**
 * Provides mapping component for collection-y types.
 *
 */
public class AbstractCollectionEditor
    extends ContainerEditor
{
    /**
     * Null until setOrderingInfo is called; while null, no ordering component is added.
     */
    private String _orderAttr;
    private SLabel _orderLabel;

    public AbstractCollectionEditor(String type, String colAttr,
        Localizer loc, String infoKey, ColumnSelector[] cols)
    {
        super(type, null, colAttr, loc, infoKey, null, cols);
    }

    public AbstractCollectionEditor(String type, String tableAttr,
        String colAttr, Localizer loc, String infoKey, 
        TableSelector[] tables, ColumnSelector[] cols)
    {
        super(type, tableAttr, colAttr, loc, infoKey, tables, cols);
    }

    /**
     * This method is called by subclasses that have ordering info
     * to specify the comp this class will use, as well as the
     * label for that comp.
     */
    public void setOrderingInfo(String orderAttr, SLabel label)
    {
        _orderAttr = orderAttr;
        _orderLabel = label;
    }

    /**
     * Appends the optional ordering component after whatever the superclass built, so its position
     * in the collection follows the reference and meta components.
     */
    protected Collection newComponents()
    {
        Collection comps = super.newComponents();

        // Editors that never call setOrderingInfo get exactly the superclass components.
        if (_orderAttr != null)
        {
            OptionalSchemaComponent comp = new OptionalSchemaComponent
                (OptionalSchemaComponent.COLUMN, _orderAttr);
            comp.setLabel(_orderLabel);
            comps.add(comp);
        }

        return comps;
    }
}
