/*
 * Drives the NetBeans module through the examples.netbeans.Ide host. setUp installs the host and
 * mounts examples/netbeans/data as a filesystem; tearDown unmounts it and resets the static
 * KodoSettings.confClass, which several tests switch to LicensedConfiguration. Tests get nodes for
 * the mounted files, run actions, cookies, wizards and options on them, and check the files on
 * disk, bytecode read with serp, the host's output tabs or an in-memory HSQLDB database. Helpers
 * drain the Swing event queue before reading output, search component trees depth-first, and press
 * OK on modal dialogs from a background thread.
 */
package kodo.jdbc.integration.netbeans;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import examples.netbeans.Ide;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.JDBCConfigurationImpl;

import org.apache.commons.logging.Log;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.openide.WizardDescriptor;
import org.openide.actions.ToolsAction;
import org.openide.cookies.OpenCookie;
import org.openide.cookies.SaveCookie;
import org.openide.filesystems.FileSystem;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataNode;
import org.openide.nodes.Node;
import org.openide.options.SystemOption;
import org.openide.util.actions.SystemAction;
import org.openide.windows.InputOutput;

import serp.bytecode.Project;

import static org.junit.Assert.*;

/**
 * The jobs of the NetBeans module, run through the example host.
 */
public class NetBeansModuleTest
{
    private Ide _ide;
    private FileSystem _fs;

    @Before
    public void setUp ()
        throws Exception
    {
        _ide = Ide.install ();
        // The example directory is mounted as it is, so files the tests create, rewrite or delete
        // are changed in place.
        _fs = _ide.mount (new File ("examples/netbeans/data"));
    }

    @After
    public void tearDown ()
    {
        _ide.unmount (_fs);
        KodoSettings.confClass = JDBCConfigurationImpl.class;
    }

    private File file (String path)
    {
        // Paths resolve against the local directory behind the mounted filesystem's root.
        return new File (FileUtil.toFile (_fs.getRoot ()), path);
    }

    private static String text (File file)
        throws Exception
    {
        return new String (Files.readAllBytes (file.toPath ()), "UTF-8");
    }

    private static boolean enhanced (File cls)
    {
        // The class file is parsed with serp and its declared interfaces are checked, so nothing
        // is loaded into the JVM and each call sees the bytes currently on disk.
        return Arrays.asList (new Project ().loadClass (cls).
            getInterfaceNames ()).contains ("javax.jdo.spi.PersistenceCapable");
    }

    /**
     * The output tab of the module's actions, once the log has reached it.
     */
    private InputOutput io ()
        throws Exception
    {
        // invokeAndWait on an empty task returns only after everything queued earlier on the event
        // thread has run, so output posted there is already in the tab.
        SwingUtilities.invokeAndWait (new Runnable ()
        {
            public void run ()
            {
            }
        });
        return _ide.getIO (InputOutputLogImpl.getIO ().getName (), false);
    }

    @Test
    public void testLoadersGiveNodesWithTheModuleActions ()
        throws Exception
    {
        Node jdo = _ide.node (_fs, "ex/package.jdo");
        assertTrue (jdo instanceof JDODataNode);
        assertNotNull (((DataNode) jdo).getIcon (BeanInfo.ICON_COLOR_32x32));
        assertTrue (Arrays.asList (jdo.getActions ()).contains
            (SystemAction.get (ToolsAction.class)));
        KodoMenuAction menu = (KodoMenuAction) _ide.instance
            (KodoMenuAction.class);
        // For a .jdo node the menu is enabled and its presenter holds five entries.
        assertTrue (menu.enable (new Node[]{ jdo }));
        assertEquals (5, ((javax.swing.JMenu) menu.getMenuPresenter ()).
            getMenuComponentCount ());

        assertTrue (_ide.node (_fs, "ex/package.mapping")
            instanceof MappingDataNode);

        // the mapping tool needs .jdo nodes; the enhancer takes a class too
        Node java = _ide.node (_fs, "ex/Person.java");
        // The enhancer accepts a lone Java node, while Refresh rejects a selection that mixes a
        // .jdo node with a Java node.
        assertTrue (((AbstractAction) SystemAction.get (EnhancerAction.class)).enable
            (new Node[]{ java }));
        assertFalse (((AbstractAction) SystemAction.get
            (MappingToolAction.Refresh.class)).enable (new Node[]{ jdo, java }));
    }

    @Test
    public void testMetaDataEditorSavesAnEdit ()
        throws Exception
    {
        Node jdo = _ide.node (_fs, "ex/package.jdo");
        ((OpenCookie) jdo.getCookie (OpenCookie.class)).open ();
        // A freshly opened editor has no SaveCookie; one appears only after an edit.
        assertNull (jdo.getCookie (SaveCookie.class));
        // the class panel's extent check box is the first one
        JCheckBox extent = (JCheckBox) find (opened (), JCheckBox.class);
        // Toggling the check box makes the document dirty, so a SaveCookie exists; saving writes
        // requires-extent="false" and clears the cookie again.
        extent.doClick ();
        ((SaveCookie) jdo.getCookie (SaveCookie.class)).save ();
        assertTrue (text (file ("ex/package.jdo")).indexOf
            ("requires-extent=\"false\"") != -1);
        assertNull (jdo.getCookie (SaveCookie.class));
    }

    @Test
    public void testMappingEditorSaves ()
        throws Exception
    {
        Node mapping = _ide.node (_fs, "ex/package.mapping");
        ((OpenCookie) mapping.getCookie (OpenCookie.class)).open ();
        MappingEditor editor = (MappingEditor) opened ();
        // A stub that always reports dirty and ignores listeners marks the editor as modified, so
        // the node offers a SaveCookie.
        editor.dirtyChanged (new com.belridex.ide.util.Dirty ()
        {
            public boolean isDirty ()
            {
                return true;
            }

            public void addDirtyListener (com.belridex.ide.util.DirtyListener l)
            {
            }

            public void removeDirtyListener
                (com.belridex.ide.util.DirtyListener l)
            {
            }
        });
        // Deleting the file first means the assertion can pass only if the save wrote it again.
        file ("ex/package.mapping").delete ();
        ((SaveCookie) mapping.getCookie (SaveCookie.class)).save ();
        assertTrue (text (file ("ex/package.mapping")).indexOf
            ("table=\"ADDRESS\"") != -1);
    }

    @Test
    public void testOptionsEditTheSettings ()
        throws Exception
    {
        KodoSettings settings = (KodoSettings) _ide.instance
            (KodoSettings.class);
        // Each option bean is introspected, and the one with a connectionURL property is set
        // through its setter; the URL must then show in the JDBC configuration.
        SystemOption[] options = settings.getOptions ();
        for (int i = 0; i < options.length; i++)
        {
            PropertyDescriptor[] pds = Introspector.getBeanInfo
                (options[i].getClass ()).getPropertyDescriptors ();
            for (int j = 0; j < pds.length; j++)
                if ("connectionURL".equals (pds[j].getName ()))
                    pds[j].getWriteMethod ().invoke (options[i],
                        new Object[]{ "jdbc:x:opt" });
        }
        assertEquals ("jdbc:x:opt", KodoSettings.getJDBCConfiguration ().
            getConnectionURL ());

        File dir = Files.createTempDirectory ("nbopts").toFile ();
        // SubSettingsHelper runs in a separate JVM with the same class path and a temporary
        // working directory; it must exit with 0 and leave GeneralBeanInfo.class there but no file
        // called "class".
        Process p = new ProcessBuilder (new String[]{ System.getProperty
            ("java.home") + "/bin/java", "-cp", System.getProperty
            ("java.class.path"), SubSettingsHelper.class.getName () }).
            directory (dir).inheritIO ().start ();
        assertEquals (0, p.waitFor ());
        assertFalse (new File (dir, "class").exists ());
        assertTrue (new File (dir, "GeneralBeanInfo.class").exists ());
    }

    @Test
    public void testTemplateWizardsMakeFiles ()
        throws Exception
    {
        // The template is expected to take its URL from the current settings.
        KodoSettings.getMutableConfiguration ().setConnectionURL ("jdbc:x:t");
        _ide.newFromTemplate ("kodo.properties", _fs.getRoot (), null);
        // Created twice, so the second file gets the name kodo.properties_1, and that is the one
        // read.
        _ide.newFromTemplate ("kodo.properties", _fs.getRoot (), null);
        Properties props = new Properties ();
        props.load (new FileInputStream (file ("kodo.properties_1")));
        assertEquals ("jdbc:x:t", props.getProperty
            ("javax.jdo.option.ConnectionURL"));

        // On each wizard panel that has a text field, enters ex.Person and clicks the first button
        // found; panels without a text field are left alone.
        Ide.User user = new Ide.User ()
        {
            public void fill (WizardDescriptor.Panel panel)
            {
                JTextComponent name = (JTextComponent) find (panel.
                    getComponent (), JTextComponent.class);
                if (name != null)
                {
                    name.setText ("ex.Person");
                    ((AbstractButton) find (panel.getComponent (),
                        AbstractButton.class)).doClick ();
                }
            }
        };
        try
        {
            _ide.newFromTemplate ("package.jdo", _fs.getRoot (), user);
            fail ();
        }
        catch (IOException ioe)
        {
            // Without a licence the template fails with the localized license-invalid message;
            // switching to LicensedConfiguration then lets the same wizard succeed.
            assertEquals (_loc ("license-invalid"), ioe.getMessage ());
        }
        KodoSettings.confClass = LicensedConfiguration.class;
        _ide.newFromTemplate ("package.jdo", _fs.getRoot (), user);
        assertTrue (text (file ("package.jdo")).indexOf ("\"Person\"") != -1);
    }

    @Test
    public void testOutputLogShowsTheChosenLevel ()
        throws Exception
    {
        KodoSettings settings = KodoSettings.getDefault ();
        settings.setLogLevel ("warn");
        // An unknown level such as "loud" is rejected, so the level stays at warn.
        settings.setLogLevel ("loud");
        assertEquals ("warn", settings.getLogLevel ());
        Log log = InputOutputLogImpl.getLogFactory ().getInstance ("kodo.X");
        // At warn, info is dropped; raising the level to info afterwards must not bring back the
        // earlier hidden message.
        log.info ("hidden");
        log.warn ("shown");
        settings.setLogLevel ("info");
        String err = io ().getErr ().toString ();
        assertTrue (err, err.indexOf ("warn - shown") != -1);
        assertEquals (-1, err.indexOf ("hidden"));
    }

    @Test
    public void testBuildCompilesAndEnhances ()
        throws Exception
    {
        KodoSettings.confClass = LicensedConfiguration.class;
        assertTrue (_ide.build (_ide.node (_fs, "ex/package.jdo")));
        assertTrue (enhanced (file ("ex/Person.class")));
        assertTrue (enhanced (file ("ex/Address.class")));
        // With a licence, building the .jdo node compiles and enhances both classes, and the
        // compiler's tab shows output that mentions "package".
        assertTrue (_ide.getIO (_loc ("compiler-io-name"), false).getOut ().
            toString ().indexOf ("package") != -1);
    }

    @Test
    public void testEnhanceActionOnAJavaNode ()
        throws Exception
    {
        Node java = _ide.node (_fs, "ex/Person.java");
        AbstractAction enhance = (AbstractAction) SystemAction.get
            (EnhancerAction.class);
        // A plain build compiles without enhancing, so Person starts out unenhanced.
        assertTrue (_ide.build (java));
        assertFalse (enhanced (file ("ex/Person.class")));
        enhance.performAction (new Node[]{ java });
        // Unlicensed, the action reports license-invalid in the output tab and leaves the class as
        // it was.
        assertTrue (io ().getOut ().toString ().indexOf
            (_loc ("license-invalid")) != -1);
        assertFalse (enhanced (file ("ex/Person.class")));

        KodoSettings.confClass = LicensedConfiguration.class;
        enhance.performAction (new Node[]{ java });
        assertTrue (enhanced (file ("ex/Person.class")));
    }

    @Test
    public void testMappingToolRefreshAndDrop ()
        throws Exception
    {
        JDBCConfiguration conf = KodoSettings.getMutableConfiguration ();
        conf.setConnectionDriverName ("org.hsqldb.jdbcDriver");
        conf.setConnectionURL ("jdbc:hsqldb:mem:nbmapping");
        conf.setConnectionUserName ("sa");
        Node jdo = _ide.node (_fs, "ex/package.jdo");
        assertTrue (_ide.build (_ide.node (_fs, "ex/Person.java")));
        // The dialog watcher is started before the action so that the modal dialog the action
        // opens is answered from the background thread.
        confirmDialog ();
        ((AbstractAction) SystemAction.get (MappingToolAction.Refresh.class)).
            performAction (new Node[]{ jdo });
        assertTrue (io ().getOut ().toString (), text
            (file ("ex/package.mapping")).indexOf ("Person") != -1);
        // A separate connection to the same in-memory database checks the real schema; it stays
        // open for the check after the drop.
        Connection c = DriverManager.getConnection
            ("jdbc:hsqldb:mem:nbmapping", "sa", "");
        assertTrue (c.getMetaData ().getTables (null, null, "PERSON%", null).
            next ());

        confirmDialog ();
        ((AbstractAction) SystemAction.get (MappingToolAction.Drop.class)).
            performAction (new Node[]{ jdo });
        // The drop must delete the mapping file and remove the PERSON table; the error tab is the
        // failure message.
        assertFalse (io ().getErr ().toString (), file ("ex/package.mapping").
            exists ());
        assertFalse (c.getMetaData ().getTables (null, null, "PERSON%", null).
            next ());
        c.close ();
    }

    /**
     * Press OK on the next dialog, as the user of the schema dialog.
     */
    private static void confirmDialog ()
    {
        // Polls up to 200 times at 50 ms, about ten seconds, for a visible JDialog and sets OK on
        // its option pane through the event thread; it stops once it has answered and no dialog is
        // showing, or when interrupted.
        Thread user = new Thread ()
        {
            public void run ()
            {
                boolean answered = false;
                for (int i = 0; i < 200; i++)
                {
                    Window[] ws = Window.getWindows ();
                    for (int j = 0; j < ws.length; j++)
                        if (ws[j] instanceof JDialog && ws[j].isShowing ())
                        {
                            final JOptionPane pane = (JOptionPane) find
                                (ws[j], JOptionPane.class);
                            // the pane resets its value when shown: answer
                            // until the dialog is gone
                            if (pane.getValue ()
                                == JOptionPane.UNINITIALIZED_VALUE)
                                SwingUtilities.invokeLater (new Runnable ()
                                {
                                    public void run ()
                                    {
                                        pane.setValue (new Integer
                                            (JOptionPane.OK_OPTION));
                                    }
                                });
                            answered = true;
                        }
                    if (answered && !showing ())
                        return;
                    try
                    {
                        Thread.sleep (50);
                    }
                    catch (InterruptedException ie)
                    {
                        return;
                    }
                }
            }
        };
        // A daemon thread, so a dialog that never appears does not keep the JVM alive after the
        // tests.
        user.setDaemon (true);
        user.start ();
    }

    private static boolean showing ()
    {
        Window[] ws = Window.getWindows ();
        for (int i = 0; i < ws.length; i++)
            if (ws[i] instanceof JDialog && ws[i].isShowing ())
                return true;
        return false;
    }

    private static String _loc (String key)
    {
        // Reads the localized string for the key from the resources of KodoSettings' package, the
        // same text the module shows.
        return serp.util.Localizer.forPackage (KodoSettings.class).get (key);
    }

    private Component opened ()
    {
        // The first top component in the editor mode is taken to be the editor the test just
        // opened.
        return (Component) _ide.getWindowManager ().getCurrentWorkspace ().
            createMode ("editor", null, null).getTopComponents ().get (0);
    }

    private static Component find (Component comp, Class type)
    {
        // The component itself is tested before its children, so the search is depth-first
        // pre-order and returns the first match in that order, or null.
        if (type.isInstance (comp))
            return comp;
        if (comp instanceof Container)
        {
            Component[] kids = ((Container) comp).getComponents ();
            for (int i = 0; i < kids.length; i++)
            {
                Component found = find (kids[i], type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
