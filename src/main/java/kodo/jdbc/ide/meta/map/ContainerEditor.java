package kodo.jdbc.ide.meta.map;

import com.belridex.ide.util.SLabel;

import java.util.Collection;

import kodo.jdbc.ide.meta.ColumnSelector;
import kodo.jdbc.ide.meta.OptionalSchemaComponent;
import kodo.jdbc.ide.meta.TableSelector;

import serp.util.Localizer;

/**
 * Adds meta-column info to ForeignKeyEditor.
 */
public class ContainerEditor
    extends ForeignKeyEditor
{
    /**
     * Null until setMetaInfo is called; while null, no meta component is added.
     */
    private String _metaAttr;
    private SLabel _metaLabel;

    public ContainerEditor(String type, String colAttr,
        Localizer loc, String infoKey, ColumnSelector[] cols)
    {
        super(type, null, colAttr, loc, infoKey, null, cols);
    }

    public ContainerEditor(String type, String tableAttr,
        String colAttr, Localizer loc, String infoKey,
        TableSelector[] tables, ColumnSelector[] cols)
    {
        super(type, tableAttr, colAttr, loc, infoKey, tables, cols);
    }

    /**
     * This method is called by subclasses that have meta info
     * to specify the comp this class will use, as well as the
     * label for that comp.
     */
    public void setMetaInfo(String metaAttr, SLabel label)
    {
        _metaAttr = metaAttr;
        _metaLabel = label;
    }

    /**
     * The meta component follows the reference component, and subclasses append after it.
     */
    protected Collection newComponents()
    {
        Collection comps = super.newComponents();

        if (_metaAttr != null)
        {
            OptionalSchemaComponent comp = new OptionalSchemaComponent
                (OptionalSchemaComponent.COLUMN, _metaAttr);
            comp.setLabel(_metaLabel);
            comps.add(comp);
        }

        return comps;
    }
}
