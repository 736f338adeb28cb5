/*
 * Drives the configuration tool end to end through its Swing frame, and checks the embeddable
 * ConfigurationComponent directly. The first test writes a properties file and starts
 * ConfigurationIde.main. It presses Load and Save through click and choose, edits three editors
 * found by their labels, and reads back both the saved file and its "~" backup. Lookups go through
 * find, a depth-first search by type and optional label or button text, and editor takes the
 * component placed right after a label. The _frame field is set only by that test, so tearDown can
 * dispose the frame once its window listeners are detached.
 */
package kodo.jdbc.ide.configuration;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;

import javax.jdo.JDOException;
import javax.jdo.PersistenceManagerFactory;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.belridex.ide.Ide;
import com.belridex.ide.ui.BooleanComboBox;

import kodo.conf.TestLicense;
import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.runtime.JDBCPersistenceManagerFactory;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The configuration tool loads a file, edits plain, plug-in and
 * boolean values, saves with a backup and validates against HSQLDB.
 */
public class ConfigurationIdeTest
{
    /**
     * The manager's frame, set after ConfigurationIde.main returns; it stays null in the tests
     * that build components directly, and then tearDown does nothing.
     */
    private JFrame _frame;

    @After
    public void tearDown ()
        throws Exception
    {
        if (_frame == null)
            return;
        final JFrame frame = _frame;
        // Runs on the event thread and blocks until the frame is gone, so no window from this test
        // survives into the next.
        SwingUtilities.invokeAndWait (new Runnable ()
        {
            public void run ()
            {
                // the manager's listener would exit the JVM on close
                WindowListener[] ls = frame.getWindowListeners ();
                // Every listener is removed, not only the manager's, so disposing the frame runs
                // no close handler at all.
                for (int i = 0; i < ls.length; i++)
                    frame.removeWindowListener (ls[i]);
                frame.dispose ();
            }
        });
    }

    @Test
    public void testLoadEditSaveValidate ()
        throws Exception
    {
        // A fresh temporary directory per run keeps the file, its backup and the store directory
        // apart from earlier runs.
        File dir = Files.createTempDirectory ("confide").toFile ();
        File file = new File (dir, "kodo.properties");
        // Only driver, URL and user are set; every other key written by toProperties comes from
        // the configuration's own values.
        JDBCConfigurationImpl conf = new JDBCConfigurationImpl ();
        conf.setConnectionDriverName ("org.hsqldb.jdbcDriver");
        conf.setConnectionURL ("jdbc:hsqldb:mem:confide1");
        conf.setConnectionUserName ("SA");
        store (conf.toProperties (), file);

        // -ideDir points the tool at the temporary directory and -storageDir at a "store"
        // subdirectory; main has finished starting when it returns, as the isInitialized check
        // confirms.
        ConfigurationIde.main (new String[]{ "-ideDir", dir.getPath (),
            "-storageDir", new File (dir, "store").getPath () });
        _frame = Ide.getManager ().getFrame ();
        assertTrue (Ide.getManager ().isInitialized ());

        // The URL editor showing mem:confide1 afterwards proves that the loaded file reached the
        // editors.
        choose ("Load...", file);
        final JTextField url = (JTextField) editor ("ConnectionURL");
        assertEquals ("jdbc:hsqldb:mem:confide1", url.getText ());
        // The SequenceFactory editor is a container; the first JTable inside it holds the plug-in
        // value at cell 0,0.
        final JTable seq = (JTable) find ((Container) editor
            ("SequenceFactory"), JTable.class, null);
        final BooleanComboBox multi = (BooleanComboBox) editor
            ("Multithreaded");
        // invokeAndWait returns only after all three edits ran on the event thread, so the save
        // that follows sees every one of them.
        SwingUtilities.invokeAndWait (new Runnable ()
        {
            public void run ()
            {
                url.setText ("jdbc:hsqldb:mem:confide2");
                seq.setValueAt ("sjvm", 0, 0);
                multi.setSelectedItem ("true");
            }
        });

        // Saves over the loaded file; the keys are checked under their full property names, e.g.
        // ConnectionURL as javax.jdo.option.ConnectionURL.
        choose ("Save...", file);
        Properties saved = load (file);
        assertEquals ("jdbc:hsqldb:mem:confide2",
            saved.getProperty ("javax.jdo.option.ConnectionURL"));
        assertEquals ("sjvm", saved.getProperty ("kodo.jdbc.SequenceFactory"));
        assertEquals ("true",
            saved.getProperty ("javax.jdo.option.Multithreaded"));
        // The old content survives in a backup named by appending "~" to the path, so
        // kodo.properties~ still holds the mem:confide1 URL.
        assertEquals ("jdbc:hsqldb:mem:confide1", load (new File
            (file.getPath () + "~")).getProperty
            ("javax.jdo.option.ConnectionURL"));

        // Validate goes through JDOHelper; the licensed factory pooled under
        // the same properties is the one it gets
        JDBCConfigurationImpl licensed = new JDBCConfigurationImpl ();
        licensed.fromProperties (saved);
        TestLicense.grant (licensed);
        // The returned factory is discarded; the call is made before Validate is clicked so the
        // lookup that button triggers can find it.
        JDBCPersistenceManagerFactory.getPersistenceManagerFactory (licensed);
        // click returns at once because the button fires later on the event thread; closeMessage
        // then polls for the message dialog the validation shows.
        click ("Validate");
        assertEquals ("The configuration is valid.", closeMessage ());
    }

    /**
     * The factory class JDOHelper calls, behind the licence double.
     */
    public static class LicensedFactory
    {
        /**
         * Builds a configuration from the properties handed over, grants the test licence on it
         * and returns the factory for it; testValidateReachesDatabase names this class as the
         * factory class.
         */
        public static PersistenceManagerFactory getPersistenceManagerFactory
            (Properties props)
        {
            JDBCConfigurationImpl conf = new JDBCConfigurationImpl (false);
            conf.fromProperties (props);
            TestLicense.grant (conf);
            return JDBCPersistenceManagerFactory.getPersistenceManagerFactory
                (conf);
        }
    }

    /**
     * Validate reaches the database: a file database is made, a wrong
     * password fails with the driver's error.
     */
    @Test
    public void testValidateReachesDatabase ()
        throws Exception
    {
        File dir = Files.createTempDirectory ("confide").toFile ();
        JDBCConfigurationImpl conf = new JDBCConfigurationImpl (false);
        // Validation looks up the factory through this class, so it always runs through the
        // licence grant above.
        conf.setPersistenceManagerFactoryClass (LicensedFactory.class.
            getName ());
        conf.setConnectionDriverName ("org.hsqldb.jdbcDriver");
        // A file database under the temporary directory; HSQLDB creates db.properties beside it
        // when it first opens, which is how the assertion below shows the database was reached.
        conf.setConnectionURL ("jdbc:hsqldb:file:" + new File (dir, "db"));
        conf.setConnectionUserName ("SA");
        ConfigurationComponent comp = new ConfigurationComponent (conf);
        comp.validateConfiguration ();
        assertTrue (new File (dir, "db.properties").exists ());

        // The component holds conf itself, so the second validation connects with password "wrong"
        // to a database created for SA without one.
        conf.setConnectionPassword ("wrong");
        try
        {
            comp.validateConfiguration ();
            fail ();
        }
        catch (JDOException je)
        {
            // The message is passed as the assertion text so a failure shows the actual driver
            // error.
            assertTrue (je.getMessage (), je.getMessage ().contains
                ("invalid authorization"));
        }
    }

    /**
     * The embeddable component edits the configuration it was last given.
     */
    @Test
    public void testEmbeddedComponent ()
    {
        JDBCConfigurationImpl first = new JDBCConfigurationImpl ();
        JDBCConfigurationImpl second = new JDBCConfigurationImpl ();
        // The component is built on first, then handed second; its editors must write to second
        // only.
        ConfigurationComponent comp = new ConfigurationComponent (first);
        Container panel = comp.getComponent ();
        comp.fromConfiguration (second);
        ((JComboBox) editor (panel, "Optimistic")).setSelectedItem ("false");
        // Selecting "false" writes into second immediately, with no save step, while first keeps
        // its true.
        assertFalse (second.getOptimistic ());
        assertTrue (first.getOptimistic ());
        assertSame (second, comp.getConfiguration ());
    }

    private static void store (Properties props, File file)
        throws Exception
    {
        // Writes the properties with no header comment.
        FileOutputStream out = new FileOutputStream (file);
        props.store (out, null);
        out.close ();
    }

    private static Properties load (File file)
        throws Exception
    {
        Properties props = new Properties ();
        FileInputStream in = new FileInputStream (file);
        props.load (in);
        in.close ();
        return props;
    }

    /**
     * The editor component that follows the label of the property.
     */
    private Component editor (String prop)
    {
        return editor (_frame, prop);
    }

    /**
     * Finds the label whose text is the property name plus ": ", e.g. "ConnectionURL: ", then
     * returns the sibling after it in the label's parent; an AssertionError naming the property is
     * thrown when the label is the parent's last child.
     */
    private static Component editor (Container c, String prop)
    {
        JLabel label = (JLabel) find (c, JLabel.class, prop + ": ");
        Container panel = label.getParent ();
        Component[] comps = panel.getComponents ();
        // Stopping one short of the end guarantees that comps[i + 1] exists.
        for (int i = 0; i < comps.length - 1; i++)
            if (comps[i] == label)
                return comps[i + 1];
        throw new AssertionError (prop);
    }

    /**
     * Each child is tested before its own children are searched, so the first match in component
     * order wins; a null text accepts any component of the type.
     */
    private static Component find (Container c, Class type, String text)
    {
        Component[] comps = c.getComponents ();
        for (int i = 0; i < comps.length; i++)
        {
            // text yields null for anything but labels and buttons, so with a non-null text those
            // never match.
            if (type.isInstance (comps[i]) && (text == null
                || text.equals (text (comps[i]))))
                return comps[i];
            if (comps[i] instanceof Container)
            {
                Component found = find ((Container) comps[i], type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static String text (Component c)
    {
        if (c instanceof JLabel)
            return ((JLabel) c).getText ();
        if (c instanceof AbstractButton)
            return ((AbstractButton) c).getText ();
        return null;
    }

    /**
     * The button is found on the calling thread but clicked later through invokeLater, because its
     * action may open a modal file chooser that would block invokeAndWait.
     */
    private void click (String text)
    {
        final AbstractButton button = (AbstractButton) find (_frame,
            AbstractButton.class, text);
        SwingUtilities.invokeLater (new Runnable ()
        {
            public void run ()
            {
                button.doClick ();
            }
        });
    }

    /**
     * Click the button, pick the file in the chooser it opens and wait
     * for the action to finish.
     */
    private void choose (String button, final File file)
        throws Exception
    {
        click (button);
        // The chooser only appears once the button's action has run, so waitFor polls the showing
        // windows for it.
        final JFileChooser chooser = (JFileChooser) waitFor
            (JFileChooser.class);
        SwingUtilities.invokeAndWait (new Runnable ()
        {
            public void run ()
            {
                chooser.setSelectedFile (file);
                chooser.approveSelection ();
            }
        });
        // An empty task drains the event queue so the load or save started by the approval has run
        // before choose returns.
        SwingUtilities.invokeAndWait (new Runnable ()
        {
            public void run ()
            {
            }
        });
    }

    /**
     * Takes the text of the first showing option pane and disposes the window holding it, so no
     * dialog is left open for later steps.
     */
    private String closeMessage ()
        throws Exception
    {
        final JOptionPane pane = (JOptionPane) waitFor (JOptionPane.class);
        String msg = String.valueOf (pane.getMessage ());
        SwingUtilities.invokeAndWait (new Runnable ()
        {
            public void run ()
            {
                SwingUtilities.getWindowAncestor (pane).dispose ();
            }
        });
        return msg;
    }

    private static Component waitFor (Class type)
        throws Exception
    {
        // Polls up to 600 times at 100 ms, about one minute; hidden windows are skipped so an
        // already disposed dialog is not matched.
        for (int t = 0; t < 600; t++)
        {
            Window[] ws = Window.getWindows ();
            for (int i = 0; i < ws.length; i++)
            {
                if (!ws[i].isShowing ())
                    continue;
                Component c = find (ws[i], type, null);
                if (c != null)
                    return c;
            }
            Thread.sleep (100);
        }
        throw new AssertionError ("no " + type.getName ());
    }
}
