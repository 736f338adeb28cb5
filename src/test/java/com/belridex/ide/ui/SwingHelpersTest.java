/*
 * Drives the IDE's Swing dialogs and editors through their public entry points and checks what
 * they return. A modal dialog blocks the test thread, so a test first calls whenShown, which polls
 * on a Swing timer until a showing window holds a component of the wanted type, then runs a step
 * on the event thread that inspects that dialog and answers it. The blocking call then returns,
 * and check rethrows whatever the step threw, so _failure is the one piece of state the two
 * threads share. Non-modal editors such as the plugin editors, the cell editor and the log panel
 * are driven directly from the test thread.
 */
package com.belridex.ide.ui;

import static org.junit.Assert.*;

import com.belridex.conf.PluginListValue;
import com.belridex.conf.PluginValue;
import com.belridex.ide.IdeConstants;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

import org.apache.commons.logging.Log;
import org.junit.Test;

/**
 * The Swing helpers open and return what they should. Needs a display
 * (Xvfb); modal dialogs are answered from the event thread.
 */
public class SwingHelpersTest
{
    /**
     * Written on the event thread by a failing step and read by check on the test thread; volatile
     * so that the write is seen there.
     */
    private volatile Throwable _failure;

    /**
     * A bean for BeanComponent with an int Count property; setLabel discards its argument and
     * getLabel always returns null.
     */
    public static class Bean
    {
        private int _count;

        public int getCount ()
        {
            return _count;
        }

        public void setCount (int count)
        {
            _count = count;
        }

        public String getLabel ()
        {
            return null;
        }

        public void setLabel (String label)
        {
        }
    }

    /**
     * May throw anything, so that assertion errors and reflection failures inside a step end up in
     * _failure.
     */
    interface Step
    {
        void run (Component c) throws Exception;
    }

    /**
     * The timeout bounds the test if a dialog is never found and answered, since configureDialog
     * would block forever.
     */
    @Test(timeout = 20000)
    public void testBeanDialog () throws Throwable
    {
        // OK, cancel, and the window closed
        for (int option = 0; option < 3; option++)
        {
            // Options 0, 1 and 2 map to OK, cancel and a closed window; only option 0 should
            // commit the edit.
            final int reply = (option == 0) ? JOptionPane.OK_OPTION
                : (option == 1) ? JOptionPane.CANCEL_OPTION
                : JOptionPane.CLOSED_OPTION;
            // Registered before configureDialog because that call blocks until the dialog is
            // answered. The step checks that row 0 names the Count property, types 7 into its
            // value column and answers with the reply.
            whenShown (JTable.class, c -> {
                JTable table = (JTable) c;
                assertEquals ("Count", table.getValueAt (0, 0));
                table.setValueAt (Integer.valueOf (7), 0, 1);
                answer (c, reply);
            });
            // Starts from "Count=3"; with OK the edited 7 comes back as "Count=7", while cancel
            // and close both return the unchanged "Count=3".
            String props = BeanComponent.configureDialog (null, "Bean",
                Bean.class, "Count=3");
            // Rethrows a step failure before the assertion, so the real cause is reported instead
            // of a mismatched string.
            check ();
            assertEquals ((option == 0) ? "Count=7" : "Count=3", props);
        }
        // a count that does not parse keeps no later key from loading
        BeanComponent bc = new BeanComponent (Bean.class, "Count=x,Label=n");
        // Building the component reads "Count=x,Label=n" into the editor; "x" does not parse as an
        // int.
        bc.getComponent ();
        // The unparsable Count is dropped and Label, which comes after it, still survives as
        // "Label=n".
        assertEquals ("Label=n", bc.getProperties ());
    }

    @Test
    public void testPluginEditors ()
    {
        PluginValue value = new PluginValue ("foo");
        // Aliases come in pairs of alias and class name: integer stands for java.lang.Integer and
        // double for java.lang.Double.
        value.setAliases (new String[] { "integer", "java.lang.Integer",
            "double", "java.lang.Double" });
        // The alias "integer" with one property foo=test.
        value.setString ("integer(foo=test)");
        ClassLoader loader = getClass ().getClassLoader ();
        PluginComponent comp = new PluginComponent (value, loader);
        assertEquals ("integer(foo=test)", comp.getString ());

        // A one-element array, because a lambda can only assign into an array slot, not into a
        // local variable.
        final String[] fired = new String[1];
        comp.addActionListener (ae -> fired[0] = ae.getActionCommand ());
        // Row 0 of the editor's table holds the class in column 0 and its properties in column 1.
        JTable table = (JTable) find (comp, JTable.class);
        // Setting the full class name comes back in alias form, "double", keeping foo=test, and
        // the action command carries the new string.
        table.setValueAt ("java.lang.Double", 0, 0);
        assertEquals ("double(foo=test)", comp.getString ());
        assertEquals ("double(foo=test)", fired[0]);
        // With empty properties the parentheses are dropped, leaving just "double".
        table.setValueAt ("", 0, 1);
        assertEquals ("double", comp.getString ());

        PluginListValue list = new PluginListValue ("bar");
        list.setAliases (value.getAliases ());
        list.setString ("integer,double(x=1)");
        // A list value round-trips its comma-separated plugins, each with or without properties.
        assertEquals ("integer,double(x=1)",
            new PluginComponent (list, loader).getString ());

        PluginComboBox box = new PluginComboBox ("double", value, loader);
        assertEquals ("double", box.getValue ());
        // Index 0 holds the first alias, so the value becomes "integer".
        box.setSelectedIndex (0);
        assertEquals ("integer", box.getValue ());
        JTextComponent text = (JTextComponent) box.getEditor ().
            getEditorComponent ();
        // The editor recolours as the text changes: an unknown class gets INVALID_COLOR and a
        // known alias gets VALID_COLOR.
        text.setText ("no.such.Type");
        assertEquals (IdeConstants.INVALID_COLOR, text.getForeground ());
        text.setText ("double");
        assertEquals (IdeConstants.VALID_COLOR, text.getForeground ());
    }

    @Test
    public void testRetainComboBoxEditorCommitsMissingValue ()
    {
        // The cell value "x" is not among the box's items.
        JComboBox box = new JComboBox (new Object[] { "a", "b" });
        JTable table = new JTable (new Object[][] { { "x" } },
            new Object[] { "c" });
        table.getColumnModel ().getColumn (0).setCellEditor
            (new RetainComboBoxEditor (box));
        table.editCellAt (0, 0);
        // Stopping the edit succeeds and the cell keeps "x", while the box still holds only its
        // two items, so the value is not added to the box.
        assertTrue (table.getCellEditor ().stopCellEditing ());
        assertEquals ("x", table.getValueAt (0, 0));
        assertEquals (2, box.getItemCount ());
    }

    @Test(timeout = 20000)
    public void testExceptionDialog () throws Throwable
    {
        // The dialog steps through the throwables. It first shows position 1 with the first trace;
        // after NEXT it shows "2 of 2" with only the second trace, and NEXT is disabled at the
        // last one.
        whenShown (ExceptionPanel.class, c -> {
            JLabel pos = (JLabel) find ((Container) c, JLabel.class);
            JTextPane trace = (JTextPane) find ((Container) c, JTextPane.class);
            AbstractButton next = button ((Container) c, IdeConstants.NEXT);
            assertTrue (pos.getText (), pos.getText ().contains ("1"));
            assertTrue (trace.getText ().contains ("first"));
            next.doClick ();
            assertTrue (pos.getText (), pos.getText ().contains ("2 of 2"));
            assertTrue (trace.getText ().contains ("second"));
            assertFalse (trace.getText ().contains ("first"));
            assertFalse (next.isEnabled ());
            answer (c, JOptionPane.OK_OPTION);
        });
        // Blocks until the step answers the dialog with OK.
        ExceptionPanel.showErrorDialog (null, "Failed", new Throwable[] {
            new Exception ("first"), new IllegalStateException ("second") });
        check ();
    }

    @Test
    public void testLogPanelFactory ()
    {
        // The tab is titled with the part of the log name after the last dot: "a.b.Sample" gives
        // "Sample".
        LogPanelFactory factory = new LogPanelFactory (true);
        Log log = factory.getInstance ("a.b.Sample");
        log.info ("hello");
        JTabbedPane tabs = (JTabbedPane) find (factory.getComponent (),
            JTabbedPane.class);
        assertEquals ("Sample", tabs.getTitleAt (0));

        // With verbosity 4, info is off but error, and its exception message, is still written.
        // The text written earlier stays, and only "hidden", logged after the change, is missing.
        factory.setLogVerbosity ("Sample", (short) 4);
        assertFalse (log.isInfoEnabled ());
        log.info ("hidden");
        log.error ("bad", new IllegalStateException ("boom"));
        String text = ((JTextPane) find (tabs, JTextPane.class)).getText ();
        assertTrue (text, text.contains ("info - hello"));
        assertTrue (text, text.contains ("error - bad"));
        assertTrue (text, text.contains ("boom"));
        assertFalse (text, text.contains ("hidden"));
    }

    @Test(timeout = 20000)
    public void testWizard () throws Throwable
    {
        // Orders Pane objects by key; the array below lists "b" before "a".
        Comparator order = (x, y) -> ((Pane) x).key.compareTo (((Pane) y).key);
        MultiPane[] panes = { new Pane ("b"), new Pane ("a") };
        // The first label found belongs to the first page. The step clicks NEXT there and then
        // queues a click on FINISH.
        whenShown (JLabel.class, c -> {
            Container root = SwingUtilities.getRootPane (c);
            button (root, IdeConstants.NEXT).doClick ();
            // runs after the page change that the click queues
            SwingUtilities.invokeLater (() -> button (root, IdeConstants.FINISH).
                doClick ());
        });
        // Blocks until the wizard finishes and returns the values that the panes' passivate calls
        // built up; both keys being "done" shows that both pages were passivated.
        Map values = new MultiPaneComponent (order, panes).show (null, "Wizard");
        check ();
        assertEquals ("done", values.get ("a"));
        assertEquals ("done", values.get ("b"));

        // A second run is cancelled on its first page, and show returns the CANCEL constant
        // itself, checked by identity.
        whenShown (JLabel.class, c -> button (SwingUtilities.getRootPane (c),
            IdeConstants.CANCEL).doClick ());
        assertSame (MultiPaneComponent.CANCEL, new MultiPaneComponent (order,
            panes).show (null, "Wizard"));
        check ();
    }

    /**
     * A wizard page that is valid at once and adds its key to the values.
     */
    private static class Pane
        extends MultiPane.ValidationAdapter
        implements MultiPane
    {
        final String key;
        private final JLabel _label;
        /**
         * Set by activate and copied, not changed, by passivate.
         */
        private Map _values;

        Pane (String key)
        {
            this.key = key;
            _label = new JLabel (key);
        }

        public JComponent getComponent ()
        {
            return _label;
        }

        public void activate (Map values)
        {
            _values = values;
            // Reports the page valid as soon as it is activated.
            fireValidationEvent (true, this);
        }

        public Map passivate ()
        {
            // Copies the incoming values, then adds key mapped to "done".
            Map values = new HashMap (_values);
            values.put (key, "done");
            return values;
        }
    }

    /**
     * Once a window holding a component of the given type shows, run the
     * step with that component on the event thread; a failure is kept for
     * {@link #check} and closes the window.
     */
    private void whenShown (final Class type, final Step step)
    {
        // Polls every 50 ms. A Swing timer fires on the event thread, so reading the window tree
        // here is done on the thread that owns it.
        final Timer timer = new Timer (50, null);
        timer.addActionListener (ae -> {
            if (!timer.isRunning ()) // an event queued before stop
                return;
            Window[] ws = Window.getWindows ();
            for (int i = 0; i < ws.length; i++)
            {
                // Only showing windows are searched, so windows left over from earlier dialogs
                // that are hidden or disposed are skipped.
                Component c = ws[i].isShowing () ? find (ws[i], type) : null;
                if (c == null)
                    continue;
                // Stopped before the step is queued, so each whenShown runs its step at most once.
                timer.stop ();
                final Window w = ws[i];
                // after the events the showing queued (the option pane resets
                // its value when shown)
                SwingUtilities.invokeLater (() -> {
                    try
                    {
                        step.run (c);
                    }
                    catch (Throwable t)
                    {
                        // The failure is kept for check, and the window is disposed so that the
                        // blocked dialog call returns and the test thread can reach check.
                        _failure = t;
                        w.dispose ();
                    }
                });
                return;
            }
        });
        timer.start ();
    }

    /**
     * A no-op when every step passed.
     */
    private void check () throws Throwable
    {
        if (_failure != null)
            throw _failure;
    }

    /**
     * Answer the option pane holding the given component.
     */
    private static void answer (Component c, int option)
    {
        ((JOptionPane) SwingUtilities.getAncestorOfClass (JOptionPane.class,
            c)).setValue (Integer.valueOf (option));
    }

    /**
     * Depth-first search for a button whose text exactly equals text; returns null if there is
     * none.
     */
    private static AbstractButton button (Container root, String text)
    {
        Component[] cs = root.getComponents ();
        for (int i = 0; i < cs.length; i++)
        {
            if (cs[i] instanceof AbstractButton
                && text.equals (((AbstractButton) cs[i]).getText ()))
                return (AbstractButton) cs[i];
            if (cs[i] instanceof Container)
            {
                AbstractButton b = button ((Container) cs[i], text);
                if (b != null)
                    return b;
            }
        }
        return null;
    }

    /**
     * Depth-first search that returns root itself if it matches, otherwise the first match in
     * component order, or null. The non-Container branch covers leaf AWT components.
     */
    private static Component find (Container root, Class type)
    {
        if (type.isInstance (root))
            return root;
        Component[] cs = root.getComponents ();
        for (int i = 0; i < cs.length; i++)
        {
            Component c = (cs[i] instanceof Container)
                ? find ((Container) cs[i], type)
                : (type.isInstance (cs[i]) ? cs[i] : null);
            if (c != null)
                return c;
        }
        return null;
    }
}
