/*
 * Runs the IDE plug-in's actions against an example project that is opened once under a temporary
 * directory. The tests check files written there, classes compiled into its classes directory, and
 * tables in an in-memory database. Name order runs register, build, configure, mapping, pages and
 * shared in that sequence, and all share static state, so each test sees what earlier ones left in
 * the project. ConfigurationPage.confClass chooses whether new configurations carry the test
 * licence; tearDown resets it and stops the dialog watcher after each test. A background watcher
 * thread answers option dialogs and records their titles in _dialogs.
 */
package kodo.jdbc.integration.jbuilder;

import com.borland.jbuilder.JBuilderMenu;
import com.borland.jbuilder.node.JBProject;
import com.borland.primetime.build.BuildProcess;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.ide.ProjectView;
import com.borland.primetime.node.FileNode;
import com.borland.primetime.node.Node;
import com.borland.primetime.properties.PropertyDialog;
import com.borland.primetime.properties.PropertyManager;
import com.borland.primetime.properties.PropertyPage;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import examples.jbuilder.JBuilderExample;

import kodo.conf.TestLicense;
import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.integration.Integration;
import kodo.jdbc.runtime.JDBCPersistenceManagerFactory;
import kodo.jdbc.integration.MappingSchemaSelect;
import kodo.jdbc.integration.SimpleFieldFactory;
import kodo.jdbc.meta.MappingTool;

import org.apache.commons.logging.LogFactory;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * The jobs of the JBuilder OpenTools, run from the example; they share one
 * project and run in name order.
 */
@FixMethodOrder (MethodSorters.NAME_ASCENDING)
public class JBuilderTest
{
    // Project-relative path of the example model package; node and the callers of read both put it
    // in front of a file name.
    private static final String PKG = "src/examples/jbuilder/model/";
    // In-memory database URL; it is the value typed into the configuration page and also the one
    // that tables queries.
    private static final String URL = "jdbc:hsqldb:mem:jbuildertest";

    private static JBProject _project;
    private static File _dir;
    // Titles of the option dialogs the watcher answered, in order; tests compare its string form.
    private static final List _dialogs = new ArrayList ();
    // Panes whose title is already in _dialogs, so each dialog is recorded once however often it
    // is answered.
    private static final List _panes = new ArrayList ();
    // Panes looked at once; a pane is only answered when it is found again on a later scan.
    private static final List _seen = new ArrayList ();
    // Watcher threads loop while this is true; tearDown clears it after each test.
    private static boolean _watch;
    // The option value the watcher sets on each pane; watchDialogs resets it to OK.
    private static int _answer;

    /**
     * The configurations of the plug-in, with the test's licence double.
     */
    public static class LicensedConfiguration
        extends JDBCConfigurationImpl
    {
        {
            // Runs for each new instance before the constructor body, so every configuration made
            // from this class calls TestLicense.grant on itself.
            TestLicense.grant (this);
        }
    }

    @BeforeClass
    public static void setUp ()
        throws Exception
    {
        // Loads the tools before the project opens; test1 then checks the file node classes,
        // property group and actions they registered.
        JBuilderExample.loadOpenTools ();
        _dir = Files.createTempDirectory ("jbtest").toFile ();
        // The project is opened once for the whole class, and all later file reads resolve against
        // _dir.
        _project = JBuilderExample.openProject (new File
            ("examples/jbuilder/data/project"), _dir);
    }

    @After
    public void tearDown ()
    {
        _watch = false;
        // Puts back the unlicensed configuration class, so a test that switched it does not carry
        // the change into the next one.
        ConfigurationPage.confClass = JDBCConfigurationImpl.class;
    }

    @Test
    public void test1Register ()
    {
        // The file extension registrations map to this plug-in's node classes.
        assertEquals (JDOFileNode.class, FileNode.getFileNodeClass ("jdo"));
        assertEquals (MappingFileNode.class, FileNode.getFileNodeClass
            ("mapping"));
        assertTrue (PropertyManager.getPropertyGroups ()[0]
            instanceof JBuilderKodoConfiguration);
        assertSame (Actions.CONFIGURE_KODO_ACTION, JBuilderMenu.GROUP_Tools
            .getActions ()[0]);
        // Context menu action names differ by file type: four for the metadata file, one each for
        // the source and mapping files.
        assertEquals ("[Create mapping, Drop mappings, Build schema, "
            + "Export mapping]", names (node ("package.jdo")));
        assertEquals ("[Create JDO metadata]", names (node ("Owner.java")));
        assertEquals ("[Import mapping]", names (node ("package.mapping")));

        // A warning sent through commons-logging is expected to appear in the IDE message view,
        // with a prefix in front of the text.
        LogFactory.getLog ("kodo.Tool").warn ("hello");
        assertTrue (Browser.getActiveBrowser ().getMessageView ()
            .getMessages ().contains ("Back end 3.0.0: hello"));
    }

    @Test
    public void test2Build ()
        throws Exception
    {
        // Compiles the project so the build of package.jdo has classes to work on; persistent then
        // checks whether they implement PersistenceCapable.
        JBuilderExample.compile (_project);
        Node[] jdo = new Node[]{ node ("package.jdo") };
        // With the unlicensed configuration, the build reports a single problem naming
        // LicenseException and leaves Pet not persistence capable.
        List problems = BuildProcess.build (_project, jdo).getProblems ();
        assertEquals (1, problems.size ());
        assertTrue (problems.toString (), problems.toString ().indexOf
            ("LicenseException") != -1);
        assertFalse (persistent ("Pet"));

        // After switching to the licensed class, the same build reports no problems and both model
        // classes become persistence capable.
        ConfigurationPage.confClass = LicensedConfiguration.class;
        assertEquals ("[]", BuildProcess.build (_project, jdo).getProblems ()
            .toString ());
        assertTrue (persistent ("Pet"));
        assertTrue (persistent ("Owner"));
    }

    @Test
    public void test3Configure ()
        throws Exception
    {
        watchDialogs ();
        // Opens the property dialog, which getOpenDialog then returns.
        Actions.CONFIGURE_KODO_ACTION.actionPerformed (Browser
            .getActiveBrowser ());
        PropertyDialog dialog = PropertyDialog.getOpenDialog ();
        final PropertyPage page = dialog.getPages ()[0];
        // editor returns the field placed right after the "ConnectionURL: " label.
        final JTextField url = (JTextField) editor (page, "ConnectionURL");
        // Changes to Swing components go through the event thread; the page's last component is a
        // check box that gets ticked.
        SwingUtilities.invokeAndWait (new Runnable ()
        {
            public void run ()
            {
                url.setText (URL);
                ((JCheckBox) page.getComponent (page.getComponentCount () - 1))
                    .setSelected (true);
            }
        });
        // the licence refuses: the page is not valid and nothing is stored
        assertFalse (dialog.ok ());
        assertTrue (page.getValidationError ().indexOf ("licence") != -1);
        assertFalse (URL.equals (ConfigurationPage.getConfiguration ()
            .getConnectionURL ()));

        // The class is switched before cancelling and reopening, so the reopened page builds its
        // configuration from the licensed class.
        ConfigurationPage.confClass = LicensedConfiguration.class;
        dialog.cancel ();
        Actions.CONFIGURE_KODO_ACTION.actionPerformed (Browser
            .getActiveBrowser ());
        dialog = PropertyDialog.getOpenDialog ();
        final PropertyPage page2 = dialog.getPages ()[0];
        final JTextField url2 = (JTextField) editor (page2, "ConnectionURL");
        SwingUtilities.invokeAndWait (new Runnable ()
        {
            public void run ()
            {
                url2.setText (URL);
                ((JCheckBox) page2.getComponent (page2.getComponentCount ()
                    - 1)).setSelected (true);
            }
        });
        // validation goes through JDOHelper; the licensed factory pooled
        // under the same properties is the one it gets
        JDBCConfigurationImpl conf = (JDBCConfigurationImpl) ConfigurationPage
            .getConfiguration ();
        conf.setConnectionURL (URL);
        JDBCPersistenceManagerFactory.getPersistenceManagerFactory (conf);
        // The dialog is expected to pass with no option dialog; _dialogs is the failure message so
        // any dialog that did open is named.
        assertTrue (_dialogs.toString (), dialog.ok ());
        assertEquals ("[]", _dialogs.toString ());
        assertEquals (URL, ConfigurationPage.getConfiguration ()
            .getConnectionURL ());
        // The stored file escapes each colon of the URL with a backslash, as java.util.Properties
        // writes it, so the search string applies the same escaping.
        String props = new String (Files.readAllBytes (new File (_dir,
            "src/kodo.properties").toPath ()));
        assertTrue (props, props.indexOf ("ConnectionURL=" + URL.replace
            (":", "\\:")) != -1);
        assertTrue (props.indexOf ("PersistenceManagerFactoryClass") != -1);
    }

    @Test
    public void test4Mapping ()
        throws Exception
    {
        ConfigurationPage.confClass = LicensedConfiguration.class;
        watchDialogs ();
        // Each run returns true on success; the watcher answers OK on any options dialog the run
        // opens.
        assertTrue (JBuilderExample.run ("Create JDO metadata",
            new Node[]{ node ("Owner.java") }));
        assertEquals ("[]", _dialogs.toString ());
        // read resolves the path against _dir, where the project files live.
        String jdo = read (PKG + "Owner.jdo");
        assertTrue (jdo, jdo.indexOf ("Owner") != -1);

        Node[] jdos = new Node[]{ node ("package.jdo") };
        assertTrue (JBuilderExample.run ("Create mapping", jdos));
        assertTrue (read (PKG + "package.mapping").indexOf ("Pet") != -1);
        assertTrue (JBuilderExample.run ("Build schema", jdos));
        assertTrue (tables (), tables ().indexOf ("PET") != -1);
        assertTrue (JBuilderExample.run ("Import mapping",
            new Node[]{ node ("package.mapping") }));
        assertTrue (JBuilderExample.run ("Drop mappings", jdos));
        // Three of the five runs opened the options dialog, and the titles are kept in the order
        // they were answered.
        assertEquals ("[Mapping and schema options, Mapping and schema "
            + "options, Mapping and schema options]", _dialogs.toString ());
    }

    @Test
    public void test5Pages ()
        throws Exception
    {
        ConfigurationPage.confClass = LicensedConfiguration.class;
        watchDialogs ();
        // Creates the mapping again so package.mapping exists for its page; the dialogs this opens
        // are cleared before the checks.
        JBuilderExample.run ("Create mapping", new Node[]{ node ("package.jdo") });
        _dialogs.clear ();
        // open returns the class names listed in the first page's combo box.
        assertEquals ("[examples.jbuilder.model.Owner, "
            + "examples.jbuilder.model.Pet]", open ("package.jdo", true));
        // Pressing OK writes the file back, and the quoted class name is expected in it.
        assertTrue (PropertyDialog.getOpenDialog ().ok ());
        assertTrue (read (PKG + "package.jdo").indexOf ("\"Pet\"") != -1);

        assertEquals ("[examples.jbuilder.model.Owner, "
            + "examples.jbuilder.model.Pet]", open ("package.mapping", true));
        assertTrue (PropertyDialog.getOpenDialog ().ok ());
        assertTrue (read (PKG + "package.mapping").indexOf ("PET") != -1);
        assertEquals ("[]", _dialogs.toString ());

        // a mapping file that cannot be read is reported as such
        Files.write (new File (_dir, PKG + "package.mapping").toPath (),
            "<mapping".getBytes ());
        // A file that cannot be read gets no list; only the title of the error dialog the watcher
        // answered is checked.
        open ("package.mapping", false);
        assertEquals ("[The mapping file could not be read.]",
            _dialogs.toString ());
    }

    @Test
    public void test6Shared ()
        throws Exception
    {
        watchDialogs ();
        // With CANCEL as the answer, the build's options dialog is cancelled, yet the run still
        // reports success.
        _answer = JOptionPane.CANCEL_OPTION;
        ConfigurationPage.confClass = LicensedConfiguration.class;
        // cancelling the schema options runs nothing and fails nothing
        assertTrue (JBuilderExample.run ("Build schema",
            new Node[]{ node ("package.jdo") }));
        assertEquals ("[Mapping and schema options]", _dialogs.toString ());
        // configureByDialog with a null parent returns null when its dialog is cancelled.
        assertNull (MappingSchemaSelect.configureByDialog (null, "add"));

        _answer = JOptionPane.OK_OPTION;
        MappingTool tool = new MappingTool (ConfigurationPage
            .getConfiguration ());
        // With OK, the overload taking a tool returns true, and the other overload returns
        // settings whose schema action is "add".
        assertTrue (MappingSchemaSelect.configureByDialog (null, tool, "add"));
        assertEquals ("add", MappingSchemaSelect.configureByDialog (null,
            "add").getSchemaAction ());
        assertNotNull (Integration.getIntegration ().getIcon
            ("AddMappingTool.gif"));
        // The field factory is expected to offer three choices for an int field.
        assertEquals (3, SimpleFieldFactory.getInstance ().available (int.class,
            null).length);
    }

    /**
     * Opens the property dialog of the node; the classes its page lists.
     */
    private static String open (String file, boolean list)
    {
        PropertyManager.showPropertyDialog (Browser.getActiveBrowser (), file,
            node (file), null);
        // With list false no combo box is searched; this is for a file whose page does not open.
        if (!list)
            return null;
        // Takes the item names from the first JComboBox found in the first page of the open
        // dialog.
        JComboBox box = (JComboBox) find (PropertyDialog.getOpenDialog ()
            .getPages ()[0], JComboBox.class);
        List names = new ArrayList ();
        for (int i = 0; i < box.getItemCount (); i++)
            names.add (box.getItemAt (i).toString ());
        return names.toString ();
    }

    private static Node node (String file)
    {
        return JBuilderExample.node (_project, PKG + file);
    }

    private static String names (Node node)
    {
        // Names of the context-menu actions the project view offers for one node, in menu order.
        Action[] actions = ProjectView.getContextActions (Browser
            .getActiveBrowser (), new Node[]{ node });
        List names = new ArrayList ();
        for (int i = 0; i < actions.length; i++)
            names.add (actions[i].getValue (Action.NAME));
        return names.toString ();
    }

    private static String read (String path)
        throws Exception
    {
        return new String (Files.readAllBytes (new File (_dir, path).toPath ()));
    }

    private static boolean persistent (String cls)
        throws Exception
    {
        // A new loader over _dir/classes loads the compiled class; isAssignableFrom compares it
        // with the interface this test sees through the loader's default parent.
        URLClassLoader loader = new URLClassLoader (new URL[]{ new File
            (_dir, "classes").toURI ().toURL () });
        return javax.jdo.spi.PersistenceCapable.class.isAssignableFrom
            (loader.loadClass ("examples.jbuilder.model." + cls));
    }

    private static String tables ()
        throws Exception
    {
        // Connects with the same URL as the configuration and lists the names of every table
        // reported by the metadata.
        Connection c = DriverManager.getConnection (URL, "sa", "");
        ResultSet rs = c.getMetaData ().getTables (null, null, "%", null);
        List names = new ArrayList ();
        while (rs.next ())
            names.add (rs.getString ("TABLE_NAME"));
        c.close ();
        return names.toString ();
    }

    /**
     * Presses OK on every option dialog that opens until the test ends,
     * keeping the titles.
     */
    private static void watchDialogs ()
    {
        // Each call clears the titles and resets the answer before starting its own daemon thread.
        _dialogs.clear ();
        _answer = JOptionPane.OK_OPTION;
        _watch = true;
        Thread t = new Thread ()
        {
            public void run ()
            {
                // Scans every showing JDialog every 100 ms while _watch stays true.
                while (_watch)
                {
                    Window[] ws = Window.getWindows ();
                    for (int i = 0; i < ws.length; i++)
                    {
                        if (!(ws[i] instanceof JDialog) || !ws[i].isShowing ())
                            continue;
                        final JDialog d = (JDialog) ws[i];
                        // Searches only the content pane; dialogs without an option pane are
                        // skipped inside the lock.
                        final JOptionPane pane = (JOptionPane) find
                            (d.getContentPane (), JOptionPane.class);
                        // the watchers of earlier tests may still run
                        synchronized (_panes)
                        {
                            if (pane == null)
                                continue;
                            // a pane is answered from its second look on: an
                            // answer before the showing resets its value would
                            // close it with no value
                            if (!_seen.contains (pane))
                            {
                                _seen.add (pane);
                                continue;
                            }
                            // The first answer records the title once; on later scans the pane is
                            // answered again only if its value went back to uninitialized.
                            if (!_panes.contains (pane))
                            {
                                _panes.add (pane);
                                _dialogs.add (d.getTitle ());
                            }
                            // answered, unless the pane reset its value when shown
                            else if (pane.getValue ()
                                != JOptionPane.UNINITIALIZED_VALUE)
                                continue;
                        }
                        // The value is set on the event thread outside the lock, using whatever
                        // _answer holds when the task runs.
                        SwingUtilities.invokeLater (new Runnable ()
                        {
                            public void run ()
                            {
                                pane.setValue (new Integer (_answer));
                            }
                        });
                    }
                    try
                    {
                        Thread.sleep (100);
                    }
                    catch (InterruptedException ie)
                    {
                        return;
                    }
                }
            }
        };
        // A daemon thread, so a watcher still looping does not keep the JVM alive after the tests
        // end.
        t.setDaemon (true);
        t.start ();
    }

    /**
     * The editor that follows the label of the property.
     */
    private static Component editor (Container c, String prop)
    {
        // The label text must be exactly the property name followed by ": "; if none is found,
        // label is null and the next line throws NullPointerException.
        JLabel label = (JLabel) find (c, JLabel.class, prop + ": ");
        Component[] comps = label.getParent ().getComponents ();
        // Stops before the last component, because a label there has nothing after it; a label
        // that is not found fails with the property name.
        for (int i = 0; i < comps.length - 1; i++)
            if (comps[i] == label)
                return comps[i + 1];
        throw new AssertionError (prop);
    }

    private static Component find (Container c, Class type)
    {
        return find (c, type, null);
    }

    // Depth first, testing each child before its own children; when text is not null, only a
    // JLabel with exactly that text matches, whatever the type.
    private static Component find (Container c, Class type, String text)
    {
        Component[] comps = c.getComponents ();
        for (int i = 0; i < comps.length; i++)
        {
            if (type.isInstance (comps[i]) && (text == null
                || (comps[i] instanceof JLabel
                && text.equals (((JLabel) comps[i]).getText ()))))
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
}
