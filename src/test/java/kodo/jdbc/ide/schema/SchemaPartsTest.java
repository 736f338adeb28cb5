/*
 * Exercises the schema editing parts and mapping type editors through their Swing components. Each
 * test builds a small schema group in memory, finds the inner JTable or JComboBox with a
 * depth-first search of the component tree, and edits its model directly. It then pushes the
 * values back with setValues and checks the domain objects. The dialog test opens modal dialogs on
 * the event thread with invokeLater and polls the open windows from the test thread until the
 * wanted component shows. It then drives the dialog through invokeAndWait and calls sync, so the
 * dialog's return value is stored before the asserts read it.
 */
package kodo.jdbc.ide.schema;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import kodo.jdbc.ide.meta.ColumnSelector;
import kodo.jdbc.ide.meta.ExtensionsComponent;
import kodo.jdbc.ide.meta.MappingInfoEditor;
import kodo.jdbc.ide.meta.NoneEditor;
import kodo.jdbc.ide.meta.StaticTEFactory;
import kodo.jdbc.ide.meta.TypeEditor;
import kodo.jdbc.ide.meta.map.ValueEditor;
import kodo.jdbc.meta.MappingInfo;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.HSQLDictionary;
import kodo.meta.ExtensionsImpl;

import com.belridex.ide.IdeConstants;
import com.belridex.ide.util.SLabel;
import com.belridex.ide.util.Validator;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The embeddable schema parts and mapping type editors.
 */
public class SchemaPartsTest
{
    @Test
    public void testEventGroupAndDynamicDelegate ()
    {
        // Records each listener callback as a short code in call order, so a single string
        // comparison checks both which events fired and their order.
        final List events = new ArrayList ();
        EventSchemaGroup group = new EventSchemaGroup ();
        group.addSchemaListener (new SchemaChangeListener ()
        {
            public void schemaAdded (Schema s) { events.add ("+s"); }
            public void schemaRemoved (Schema s) { events.add ("-s"); }
            public void tableAdded (Table t) { events.add ("+t"); }
            public void tableRemoved (Table t) { events.add ("-t"); }
            public void columnAdded (Column c) { events.add ("+c"); }
            public void columnRemoved (Column c) { events.add ("-c"); }
        });
        // Adding a schema and then a table through the group gives +s then +t; the column added
        // and removed next gives +c and -c.
        Table t = group.addSchema ("S").addTable ("T");
        Column c = t.addColumn ("C");
        t.removeColumn (c);
        // Removing the table through the schema looked up by name gives -t; no -s follows, since
        // the schema itself stays.
        group.getSchema ("S").removeTable (t);
        assertEquals ("[+s, +t, +c, -c, -t]", events.toString ());

        // the delegate group makes what is asked for and keeps its own objects
        SchemaGroup real = new SchemaGroup ();
        DynamicDelegateSchemaGroup dyn = new DynamicDelegateSchemaGroup (real,
            new HSQLDictionary ());
        // Asking the delegate for an unknown schema and table is expected to create both in real
        // rather than return null.
        assertNotNull (dyn.getSchema ("X").getTable ("Y"));
        assertNotNull (real.getSchema ("X"));
        assertNotNull (real.getSchema ("X").getTable ("Y"));
        // The schema created in real is expected to be exactly a Schema and not some other class
        // coming from the delegate.
        assertEquals (Schema.class, real.getSchemas ()[0].getClass ());
    }

    @Test
    public void testTablePrimaryKeyUncheck ()
    {
        Table t = new SchemaGroup ().addSchema ("S").addTable ("T");
        t.addColumn ("A").setType (4);
        t.addColumn ("B").setType (4);
        // Both columns form the primary key before the editor is built, so the test starts from a
        // two-column key.
        t.addPrimaryKey ().setColumns (t.getColumns ());
        TableComponent comp = new TableComponent (t);
        JTable table = (JTable) find (comp.getComponent (), JTable.class);
        // Rows are found by the name in model column 0, so the test does not depend on the order
        // of the rows.
        for (int i = 0; i < table.getRowCount (); i++)
            if ("B".equals (table.getModel ().getValueAt (i, 0)))
                table.getModel ().setValueAt (Boolean.FALSE, i, 7);
        // setValues copies the edited model back into the table; after B is unchecked the asserts
        // expect A to be the only key column left.
        comp.setValues ();
        assertEquals (1, t.getPrimaryKey ().getColumns ().length);
        assertEquals ("A", t.getPrimaryKey ().getColumns ()[0].getName ());
    }

    @Test
    public void testTableDuplicateColumnName ()
    {
        Table t = new SchemaGroup ().addSchema ("S").addTable ("T");
        t.addColumn ("A").setType (4);
        t.addColumn ("B").setType (4);
        TableComponent comp = new TableComponent (t);
        JTable table = (JTable) find (comp.getComponent (), JTable.class);
        // Renames B to "a" in row 1; the test expects doValidation to treat "a" as a duplicate of
        // "A".
        table.getModel ().setValueAt ("a", 1, 0);
        try
        {
            comp.doValidation ();
            // Reaching fail means validation accepted the duplicate; the empty catch is the
            // passing path.
            fail ();
        }
        catch (Validator.ValidationException ve)
        {
        }
    }

    @Test
    public void testExtensionsKeepRowsPastABlankValue ()
    {
        ExtensionsImpl ext = new ExtensionsImpl ();
        // A blank value comes before a set one; both rows are expected, and setValues must keep
        // the later row's value.
        ext.addExtension ("bea", "date", "");
        ext.addExtension ("bea", "lock", "mouse");
        ExtensionsComponent comp = new ExtensionsComponent (ext, "field-ext-");
        assertEquals (2, comp.getTableModel ().getRowCount ());
        comp.setValues ();
        assertEquals ("mouse", ext.getStringExtension ("bea", "lock"));
    }

    @Test
    public void testMappingTypeEditor ()
    {
        MappingInfo info = new MappingInfo ();
        info.setMappingType ("value");
        info.addAttribute ("column", "NAME");
        // The factory lists NoneEditor at index 0 and ValueEditor at index 1; the combo box
        // follows this order, so the mapping type "value" selects index 1.
        MappingInfoEditor ed = new MappingInfoEditor (info, new StaticTEFactory
            (new TypeEditor[]{ new NoneEditor (),
            new ValueEditor (new ColumnSelector[0]) }), new SLabel ("f", "f"));
        JComboBox types = (JComboBox) find (ed.getComponent (),
            JComboBox.class);
        assertEquals (1, types.getSelectedIndex ());
        // With nothing changed, setValues is expected to return the same info and leave its type
        // and column attribute alone.
        assertSame (info, ed.setValues ());
        assertEquals ("value", info.getMappingType ());
        assertEquals ("NAME", info.getAttribute ("column"));

        // Choosing index 0, the NoneEditor, marks the editor dirty; setValues then returns null
        // and leaves info with no attributes.
        types.setSelectedIndex (0);
        assertTrue (ed.isDirty ());
        assertNull (ed.setValues ());
        assertEquals (0, info.getAttributeNames ().length);
    }

    @Test
    public void testDialogs ()
        throws Exception
    {
        SchemaGroup group = new SchemaGroup ();
        final Table t = group.addSchema ("S").addTable ("T");
        final SchemaGroup g = group;
        // A one-slot holder, because the Runnable can only capture final locals and must hand the
        // dialog's return value back.
        final Object[][] result = new Object[1][];
        // Uses invokeLater because selectByDialog blocks until the modal dialog closes; waiting on
        // it here would block the test thread.
        SwingUtilities.invokeLater (new Runnable ()
        {
            public void run ()
            {
                result[0] = SchemaSelect.selectByDialog (g, null, "t", "m", 1,
                    SchemaSelect.TABLE);
            }
        });
        final JTree tree = (JTree) waitFor (JTree.class);
        SwingUtilities.invokeAndWait (new Runnable ()
        {
            public void run ()
            {
                // Expanding the first three rows makes deeper nodes visible, so the loop below can
                // reach the row labelled T.
                for (int i = 0; i < 3; i++)
                    tree.expandRow (i);
                for (int i = 0; i < tree.getRowCount (); i++)
                {
                    TreePath path = tree.getPathForRow (i);
                    if (path.getLastPathComponent ().toString ().equals ("T"))
                        tree.setSelectionPath (path);
                }
                // Runs in the same event-thread task as the selection, so the selection is in
                // place before Select is pressed.
                select (SwingUtilities.getWindowAncestor (tree));
            }
        });
        // Lets the blocked selectByDialog call return and write result[0] before the asserts read
        // it.
        sync ();
        assertEquals (1, result[0].length);
        assertSame (t, result[0][0]);

        final String[] action = new String[1];
        SwingUtilities.invokeLater (new Runnable ()
        {
            public void run ()
            {
                action[0] = SchemaActionSelect.selectActionByDialog (null,
                    "retain", true);
            }
        });
        final JOptionPane pane = (JOptionPane) waitFor (JOptionPane.class);
        // the pane resets its value when shown: answer until it is gone
        for (int i = 0; i < 100 && pane.isShowing (); i++)
        {
            SwingUtilities.invokeAndWait (new Runnable ()
            {
                public void run ()
                {
                    // Only an uninitialized value is overwritten, so an answer already set is not
                    // replaced; the loop gives up after 100 rounds of 50 ms, about five seconds.
                    if (pane.getValue () == JOptionPane.UNINITIALIZED_VALUE)
                        pane.setValue (new Integer (JOptionPane.OK_OPTION));
                }
            });
            Thread.sleep (50);
        }
        sync ();
        assertEquals ("retain", action[0]);
    }

    /**
     * Queues three empty tasks on the event thread and waits for each, so work queued earlier,
     * such as code that runs after a modal dialog closes, has finished.
     */
    private static void sync ()
        throws Exception
    {
        for (int i = 0; i < 3; i++)
            SwingUtilities.invokeAndWait (new Runnable ()
            {
                public void run ()
                {
                }
            });
    }

    /**
     * Click the dialog's Select button.
     */
    private static void select (Container c)
    {
        // Searches depth first and clicks every button whose text equals IdeConstants.SELECT; the
        // search does not stop after the first click.
        Component[] comps = c.getComponents ();
        for (int i = 0; i < comps.length; i++)
        {
            if (comps[i] instanceof AbstractButton && IdeConstants.SELECT.
                equals (((AbstractButton) comps[i]).getText ()))
                ((AbstractButton) comps[i]).doClick ();
            else if (comps[i] instanceof Container)
                select ((Container) comps[i]);
        }
    }

    /**
     * Returns the first component of the type in depth-first order, testing each child before its
     * own children, or null if none matches; the container passed in is never tested itself.
     */
    private static Component find (Container c, Class type)
    {
        Component[] comps = c.getComponents ();
        for (int i = 0; i < comps.length; i++)
        {
            if (type.isInstance (comps[i]))
                return comps[i];
            if (comps[i] instanceof Container)
            {
                Component found = find ((Container) comps[i], type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * Polls every showing window every 100 ms for up to 300 rounds, about 30 seconds, then fails
     * with the type's name.
     */
    private static Component waitFor (Class type)
        throws Exception
    {
        for (int t = 0; t < 300; t++)
        {
            Window[] ws = Window.getWindows ();
            for (int i = 0; i < ws.length; i++)
            {
                Component c = ws[i].isShowing () ? find (ws[i], type) : null;
                if (c != null)
                    return c;
            }
            Thread.sleep (100);
        }
        throw new AssertionError ("no " + type.getName ());
    }
}
