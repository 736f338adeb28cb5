/*
 * Edits one schema table inside the editing pane, with its UI built lazily around a TableComponent
 * on the first getComponent call. Dirty state is delegated to a DirtyAdapter, which is also handed
 * the table component to manage. save pushes the component's values into the table, clears the
 * dirty flag and saves the whole schema through the IDE's repository.
 */
package kodo.jdbc.ide.meta.editor;

import com.belridex.ide.util.Dirty;
import com.belridex.ide.util.DirtyAdapter;
import com.belridex.ide.util.DirtyListener;
import com.belridex.ide.util.IconManager;
import com.belridex.ide.util.Validator;

import java.awt.GridLayout;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import kodo.jdbc.ide.Icons;
import kodo.jdbc.ide.meta.MetaDataIde;
import kodo.jdbc.ide.schema.TableComponent;
import kodo.jdbc.schema.Table;

public class TableEditor
    implements Editor, Validator, Dirty
{
    private static final IconManager _icon = Icons.getSchema();

    private DirtyAdapter _dirty;
    private Table _table;
    private TableEditorFactory _factory;
    private JComponent _component;
    private TableComponent _tableComponent;

    public TableEditor(Table table, TableEditorFactory factory)
    {
        _table = table;
        _factory = factory;
        _dirty = new DirtyAdapter(this);
    }

    public void setDirty(boolean dirty)
    {
        _dirty.setDirty(dirty);
    }

    public boolean isDirty()
    {
        return _dirty.isDirty();
    }

    public void addDirtyListener(DirtyListener listener)
    {
        _dirty.addDirtyListener(listener);
    }

    public void removeDirtyListener(DirtyListener listener)
    {
        _dirty.removeDirtyListener(listener);
    }

    public JComponent getComponent()
    {
        // Built once and cached. doValidation and save rely on the table component created here,
        // so they only work after this has run.
        if (_component == null)
            buildComponent();
        return _component;
    }

	public EditorFactory getFactory()
    {
		return _factory;
	}

	public String getId()
    {
		// Matches TableEditorFactory.getEditorId for the same full name, so the factory can
		// resolve this id back to the table.
		return TableEditorFactory.ID_PREFIX + _table.getFullName();
	}

	public Icon getIcon()
    {
		return _icon.getIcon("table.gif");
	}

	public String getLabel()
    {
		return _table.getFullName();
	}

	public void notifyActivate()
    {
	}

	public void notifyClose()
    {
	}

    public void doValidation()
    {
        _tableComponent.doValidation();
    }

	public void save()
    {
        // Values are copied into the table before the schema save, so the save includes the edits
        // made in the component.
        _tableComponent.setValues();
        setDirty(false);
        MetaDataIde.getIde().getRepos().saveSchema();
	}

    /**
     * Build the component.
     */
    private void buildComponent()
    {
        JPanel panel = new JPanel(new GridLayout(1, 1));
        _tableComponent = new TableComponent(_table);
        _dirty.manage(_tableComponent);
        panel.add(_tableComponent.getComponent());
        // In Swing's ScrollPaneConstants, 20 and 30 are the as-needed policies for the vertical
        // and horizontal scroll bars.
        _component = new JScrollPane(panel, 20, 30);
    }
}
