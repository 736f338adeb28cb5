/*
 * Runs the plug-in's builder, actions, preference page and editor through an EclipseExample host
 * that works on a fresh temporary copy of the example workspace for each test. setUp points the
 * static KodoPreferencePage.confClass at the licensed subclass, and tearDown puts
 * JDBCConfigurationImpl back, so every test runs between those two steps. Helpers check
 * enhancement by loading compiled classes from shop/bin, point the plug-in's preferences at a new
 * in-memory HSQLDB database on each call, and pre-answer the mapping tool's dialog with a task
 * queued on the UI thread. Results are read from the host's text, from files in the workspace copy
 * and from the resulting configuration.
 */
package kodo.jdbc.integration.eclipse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import examples.eclipse.EclipseExample;
import javax.jdo.spi.PersistenceCapable;
import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.JDBCConfigurationImpl;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The plug-in's jobs, run from the example host on a copy of its
 * workspace with a licensed configuration.
 */
public class EclipsePluginTest
{
    /**
     * Joined with a simple action class name, such as RemoveBuilderAction, to form the id passed
     * to _host.run.
     */
    private static final String ACT = "kodo.jdbc.integration.eclipse.";
    /**
     * Static, so it keeps counting across the separate instance JUnit makes for each test; each
     * useDatabase call therefore gets its own database name, eclipse0, eclipse1 and so on.
     */
    private static int _db = 0;

    private File _dir;
    private EclipseExample _host;
    private IProject _shop;

    @Before
    public void setUp ()
        throws Exception
    {
        // Set before the host starts so that configurations the plug-in builds during the test are
        // licensed; the field is static, which is why tearDown restores it.
        KodoPreferencePage.confClass = LicensedConfiguration.class;
        _dir = Files.createTempDirectory ("eclipse-ws").toFile ();
        // Tests rewrite .project, create mapping and schema files and delete kodo.properties, so
        // they work on this copy and the example data stays untouched.
        EclipseExample.copy (new File ("examples/eclipse/data"), _dir);
        _host = new EclipseExample (_dir);
        _host.showView (KodoView.VIEW_NAME);
        _shop = _host.getWorkspace ().getProject ("shop");
    }

    @After
    public void tearDown ()
    {
        KodoPreferencePage.confClass = JDBCConfigurationImpl.class;
        _host.close ();
    }

    private File file (String path)
    {
        return new File (_dir, path);
    }

    private IFile jdo ()
    {
        return _host.getFile ("/shop/src/examples/shop/package.jdo");
    }

    /**
     * Whether the compiled class is enhanced.
     */
    private boolean enhanced (String name)
        throws Exception
    {
        // A new loader on each call reads shop/bin as it is now, so a check made after enhancing
        // is not answered by a class an earlier loader already defined.
        URLClassLoader loader = new URLClassLoader (new URL[]{
            file ("shop/bin").toURI ().toURL () }, getClass ().getClassLoader ());
        // Passing false to forName loads the class without running its static initialisers;
        // enhancement shows as the class implementing PersistenceCapable.
        return PersistenceCapable.class.isAssignableFrom (Class.forName
            ("examples.shop." + name, false, loader));
    }

    private void useDatabase ()
    {
        IPreferenceStore store = KodoPlugin.getDefault ().getPreferenceStore ();
        store.setValue ("javax.jdo.option.ConnectionDriverName",
            "org.hsqldb.jdbcDriver");
        // Post-increment, so the first call uses eclipse0 and the next uses eclipse1, giving each
        // mapping step an empty schema.
        store.setValue ("javax.jdo.option.ConnectionURL",
            "jdbc:hsqldb:mem:eclipse" + (_db++));
        store.setValue ("javax.jdo.option.ConnectionUserName", "sa");
    }

    /**
     * Answer the next mapping tool dialog with the schema action and file.
     */
    private static void answer (final String action, final String file)
    {
        final Display display = Display.getDefault ();
        // asyncExec only queues the work, so answer must be called before the action that opens
        // the dialog; the task runs once the UI thread dispatches events.
        display.asyncExec (new Runnable ()
        {
            public void run ()
            {
                Shell[] shells = display.getShells ();
                // Shells without a Combo are skipped; in each shell that has one, the action is
                // selected, the file path is typed if one is given, and OK is pressed.
                for (int i = 0; i < shells.length; i++)
                {
                    Combo combo = (Combo) find (shells[i], Combo.class, null);
                    if (combo == null)
                        continue;
                    combo.select (combo.indexOf (action));
                    if (file != null)
                        ((Text) find (shells[i], Text.class, null)).
                            setText (file);
                    // Firing Selection with an empty Event calls the OK button's listeners
                    // directly, standing in for a real click.
                    find (shells[i], Button.class, "OK").notifyListeners
                        (SWT.Selection, new Event ());
                }
            }
        });
    }

    /**
     * The first control of the type (a single-line one for texts), with the
     * text if given.
     */
    private static Control find (Control c, Class type, String text)
    {
        // Matches only when all three hold: the control has the type; no text is given, or it
        // equals the control's label (text is read through a Button cast, so pass it only for
        // buttons); and a Text control has the SINGLE style, so multi-line areas are passed over.
        if (type.isInstance (c) && (text == null
            || text.equals (((Button) c).getText ()))
            && (!(c instanceof Text) || (c.getStyle () & SWT.SINGLE) != 0))
            return c;
        if (!(c instanceof Composite))
            return null;
        // Children are searched depth-first in order, so the first match in that order wins.
        Control[] kids = ((Composite) c).getChildren ();
        for (int i = 0; i < kids.length; i++)
        {
            Control found = find (kids[i], type, text);
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void testBuilderEnhancesAndRemoveBuilder ()
        throws Exception
    {
        _host.build (_shop);
        assertTrue (enhanced ("Book"));
        assertTrue (enhanced ("Author"));

        // a Java element selection resolves to its project
        _host.run (ACT + "RemoveBuilderAction",
            _host.getWorkspace ().getJavaProjects ()[0]);
        // The removal message is checked, then .project: javabuilder must remain while
        // EnhancerBuilder is gone.
        assertTrue (_host.getText ().indexOf ("Removed") >= 0);
        String project = new String (Files.readAllBytes (file
            ("shop/.project").toPath ()));
        assertTrue (project.indexOf ("javabuilder") > 0);
        assertTrue (project.indexOf ("EnhancerBuilder") < 0);
        // Running again on a file in the same project, which no longer has the builder, must
        // report that it is missing.
        _host.run (ACT + "RemoveBuilderAction", jdo ());
        assertTrue (_host.getText ().indexOf ("has no Back end") >= 0);
    }

    @Test
    public void testActionsEnhanceAndMap ()
        throws Exception
    {
        // Removing the builder first means the build compiles without enhancing, giving a baseline
        // where Book is not persistence-capable.
        _host.run (ACT + "RemoveBuilderAction", _shop);
        _host.build (_shop);
        assertFalse (enhanced ("Book"));
        _host.run (ACT + "EnhancerAction", jdo ());
        assertTrue (enhanced ("Book"));
        // the output pane, then the log pane with the enhancer's messages
        assertTrue (_host.getText ().startsWith ("[INFO] Done.\n"));
        // The index must be above zero, so the enhancer's log lines come after the leading output
        // line.
        assertTrue (_host.getText ().indexOf ("[INFO] Enhancing") > 0);

        useDatabase ();
        // Queued before the action so that the dialog it opens gets the refresh choice.
        answer ("refresh", null);
        _host.run (ACT + "MappingToolAction$Refresh", jdo ());
        // The whole output is the failure message, so any ERROR line is shown if this fails.
        assertFalse (_host.getText (), _host.getText ().indexOf ("ERROR") >= 0);
        assertTrue (file ("shop/src/examples/shop/package.mapping").exists ());

        // on a new database the schema file gets the DDL instead of it
        useDatabase ();
        File schema = file ("shop.schema");
        // With the add choice and a file path, the DDL goes to shop.schema at the workspace root.
        answer ("add", schema.getPath ());
        _host.run (ACT + "MappingToolAction$BuildSchema", jdo ());
        // Upper-casing makes the check independent of the case the DDL is written in.
        assertTrue (new String (Files.readAllBytes (schema.toPath ())).
            toUpperCase ().indexOf ("CREATE TABLE BOOK") >= 0);

        final StringWriter out = new StringWriter ();
        // Overriding getMappingWriter sends the export into memory rather than through a file
        // chooser.
        MappingToolAction export = new MappingToolAction.Export ()
        {
            protected Writer getMappingWriter (Shell shell)
            {
                return out;
            }
        };
        // Driven as the workbench would: init, then a selection holding the .jdo file, then run,
        // which acts on that selection.
        export.init (_host);
        export.selectionChanged (null, new StructuredSelection (jdo ()));
        export.run (null);
        assertTrue (out.toString (), out.toString ().indexOf ("Book") > 0);
    }

    @Test
    public void testPreferencePage ()
        throws Exception
    {
        File props = file ("kodo.properties");
        FieldEditorPreferencePage page = _host.showPreferences ();
        Composite parent = (Composite) page.getControl ();
        Control[] kids = parent.getChildren ();
        // The loop stops one short because each label's value field is the next sibling, kids[i +
        // 1].
        for (int i = 0; i < kids.length - 1; i++)
        {
            if (!(kids[i] instanceof Label))
                continue;
            String label = ((Label) kids[i]).getText ();
            if ("ConnectionURL".equals (label))
                ((Text) kids[i + 1]).setText ("jdbc:hsqldb:mem:prefs");
            else if (label.startsWith ("Properties file"))
                ((Text) kids[i + 1]).setText (props.getPath ());
        }
        // performOk stores the edits; the driver name is never typed on the page, so it has to
        // come from the chosen properties file or the stored preferences.
        page.performOk ();
        JDBCConfiguration conf = KodoPreferencePage.getConfiguration ();
        assertEquals ("jdbc:hsqldb:mem:prefs", conf.getValue
            ("javax.jdo.option.ConnectionURL").getString ());
        assertEquals ("org.hsqldb.jdbcDriver", conf.getValue
            ("javax.jdo.option.ConnectionDriverName").getString ());

        // a missing properties file is an error
        props.delete ();
        try
        {
            // With the named properties file deleted, building the configuration must fail with a
            // message containing "does not exist".
            KodoPreferencePage.getConfiguration ();
            fail ();
        }
        catch (RuntimeException re)
        {
            assertTrue (re.getMessage (), re.getMessage ().indexOf
                ("does not exist") > 0);
        }
    }

    @Test
    public void testEditorColours ()
        throws Exception
    {
        _host.openEditor (jdo ());
        // the window holds the view, then the editor
        StyledText text = (StyledText) ((Composite) _host.getShell ().
            getChildren ()[1]).getChildren ()[0];
        String doc = text.getText ();
        // Adding 5 to the index of "<!--" (4 characters) lands inside the comment body, which must
        // be dark red; the tag name is navy and the attribute value green.
        assertEquals (new RGB (128, 0, 0),
            text.getStyleRangeAtOffset (doc.indexOf ("<!--") + 5).
            foreground.getRGB ());
        assertEquals (new RGB (0, 0, 128),
            text.getStyleRangeAtOffset (doc.indexOf ("<package")).
            foreground.getRGB ());
        assertEquals (new RGB (0, 128, 0),
            text.getStyleRangeAtOffset (doc.indexOf ("\"examples.shop\"")).
            foreground.getRGB ());

        // a mapping file is read in the encoding it declares
        File mapping = file ("shop/src/examples/shop/x.mapping");
        FileOutputStream out = new FileOutputStream (mapping);
        // é is written as a single ISO-8859-1 byte, so finding it in the editor's text shows the
        // declared encoding was used to decode it.
        out.write ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a>\u00e9</a>".
            getBytes ("ISO-8859-1"));
        out.close ();
        _host.openEditor (_host.getFile ("/shop/src/examples/shop/x.mapping"));
        assertTrue (_host.getText ().indexOf ("<a>\u00e9</a>") > 0);
    }

    @Test
    public void testNoViewOneDialog ()
        throws Exception
    {
        // A workbench with no active window, so the actions have nowhere to open the view.
        IWorkbench none = new IWorkbench ()
        {
            public IWorkbenchWindow getActiveWorkbenchWindow ()
            {
                return null;
            }
        };
        PlatformUI.setWorkbench (none);
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream ();
        // stderr is captured with autoflush and restored in finally even if an action throws.
        System.setErr (new PrintStream (buf, true));
        try
        {
            _host.run (ACT + "EnhancerAction", jdo ());
            _host.run (ACT + "RemoveBuilderAction", _shop);
        }
        finally
        {
            System.setErr (err);
        }
        String msgs = buf.toString ();
        // Splitting with limit -1 keeps trailing empty parts, so n occurrences give n + 1 parts;
        // "a X b X" gives 3, so this requires exactly one message per action.
        assertEquals (msgs, 2, msgs.split ("could not be opened", -1).length
            - 1);
    }
}
