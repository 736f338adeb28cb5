package kodo.jdbc.ide.meta;

import com.belridex.ide.util.IdeUtils;

import java.awt.Component;

import kodo.jdbc.ide.schema.SchemaProvider;
import kodo.jdbc.ide.schema.SchemaSelect;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Table;

import serp.util.Localizer;

/**
 * Table/column selector that completely delegates to {@link SchemaSelect#selectByDialog}.
 *
 *
 */
public class SchemaSelector
    implements ColumnSelector, TableSelector
{
    private static final Localizer _loc = Localizer.forPackage
        (SchemaSelector.class);


    /**
     * Same numbers as SingleSchemaComponent.TABLE and COLUMN, so the type can be passed through
     * unchanged.
     */
    public static final int TABLE = 2;
    public static final int COLUMN = 3;


    private final Component _owner;
    private final SchemaProvider _provider;
    private final int _type;
    private final String _label;
    private Object _object;


    /**
     * Constructor.
     *
     * @param provider provider that returns schema info for the database
     * @param owner the component that owns this component
     * @param type the type of schema selection; must be {@link #TABLE} or
     * {@link #COLUMN}
     * @param label the button label for the table selector
     */
    public SchemaSelector (SchemaProvider provider, Component owner, int type,
        String label)
    {
        _provider = provider;
        _owner = owner;
        _type = type;
        _label = label;
    }


    //////////////////////////////////////////////////////////
    // ValueSelector implementation
    //////////////////////////////////////////////////////////

    public boolean show ()
    {
        // Asks the dialog for exactly one object of the configured type; cancelling or any other
        // count leaves the previous selection in place.
        Object[] values = SchemaSelect.selectByDialog (_provider.getSchemaGroup(),
            IdeUtils.getFrameForComponent
            (_owner), _loc.get ("schemaselect-title"), _loc.get
            ("schemaselect-msg"), 1, _type);
        if (values == null || values.length != 1)
            return false;
        _object = values[0];
        return true;
    }

    /**
     * Return the selected object.
     */
    protected Object getSelectedObject ()
    {
        return _object;
    }

    public String getLabel ()
    {
        return _label;
    }


    //////////////////////////////////////////////////////////
    // TableSelector implementation
    //////////////////////////////////////////////////////////

    public String getTableName ()
    {
        // The cast below assumes the dialog returned a Table, which only holds for the TABLE type;
        // show must have returned true first.
        if (_type != TABLE)
            throw new IllegalStateException ();
        return ((Table) _object).getName ();
    }


    //////////////////////////////////////////////////////////
    // ColumnSelector implementation
    //////////////////////////////////////////////////////////

    public String getColumnName ()
    {
        if (_type != COLUMN)
            throw new IllegalStateException ();
        return ((Column) _object).getName ();
    }

}
