/*
 * Exercises the metadata workbench the way a user would, through its menus, dialogs and editor
 * tabs, in one long test. LicensedIde grants the test licence and starts with a properties file
 * written from a test database configuration. The test then mounts a .jdo file and adds mappings,
 * writes create and change SQL, edits a table, metadata and mappings, and visualizes a class. It
 * checks that a new repository restores the mounted files and open editors, runs the wizard and
 * the metaDataActions steps, and finally unmounts. Menu actions run later on the event thread
 * through click, and each result is awaited with waitFor, which polls a condition for up to 30
 * seconds. The steps share state in order: editor tabs counted by index, the workbench.schema file
 * in the IDE directory, and the repository.
 */
package kodo.jdbc.ide.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belridex.conf.Configuration;
import com.belridex.ide.Ide;
import com.belridex.ide.IdeConstants;
import com.belridex.ide.ui.ComboPanel;
import com.belridex.ide.visual.GraphComponent;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.jdo.PersistenceManager;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import kodo.conf.TestLicense;
import kodo.enhance.TestModel;
import kodo.jdbc.TestDB;
import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.ide.meta.actions.AddMappingAction;
import kodo.jdbc.ide.meta.actions.BuildSchemaMappingAction;
import kodo.jdbc.ide.meta.actions.DropMappingAction;
import kodo.jdbc.ide.meta.actions.EnhancerAction;
import kodo.jdbc.ide.meta.actions.EditTableAction;
import kodo.jdbc.ide.meta.actions.UnmountFileAction;
import kodo.jdbc.ide.meta.actions.VisualizeAction;
import kodo.jdbc.ide.meta.actions.WriteModSQLAction;
import kodo.jdbc.ide.meta.actions.WriteSQLAction;
import kodo.jdbc.ide.meta.editor.EditingPane;
import kodo.jdbc.ide.meta.editor.EditorFactory;
import kodo.jdbc.ide.meta.editor.MetaDataEditorFactory;
import kodo.jdbc.ide.meta.editor.TableEditorFactory;
import kodo.jdbc.ide.meta.explorer.MetaDataExplorer;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.jdbc.ide.meta.repos.IdeSchemaFactory;
import kodo.jdbc.ide.meta.wizard.TypeChooser;
import kodo.jdbc.meta.MappingTool;
import org.junit.Test;

import serp.util.Localizer;

/**
 * The workbench from its start under Xvfb: mount, explorers, actions,
 * editors, wizard and the restore of a restart.
 */
public class MetaDataIdeTest
{
    /**
     * Menu titles come from the packages' localized strings, so the lookups match whatever text
     * the menus actually carry.
     */
    private static final String META_MENU = Localizer.forPackage
        (MetaDataExplorer.class).get ("meta-menu");
    private static final Localizer _loc = Localizer.forPackage
        (MetaDataIde.class);

    /**
     * The workbench with a licensed configuration.
     */
    public static class LicensedIde
        extends MetaDataIde
    {
        /**
         * Every configuration the workbench creates gets the test licence; without it startup
         * fails, as MetaDataIdeLicenceTest shows.
         */
        protected Configuration newConfiguration ()
        {
            JDBCConfigurationImpl conf = new JDBCConfigurationImpl ();
            TestLicense.grant (conf);
            return conf;
        }

        static void start (String[] args)
        {
            // Passing this subclass to Ide.main, rather than calling MetaDataIde.main, is what
            // puts the licensed configuration in use.
            Ide.main (new LicensedIde (), args);
        }
    }

    @Test
    public void testWorkbench ()
        throws Exception
    {
        // Takes the first parameter set TestDB offers; element 1 of that array is the TestDB whose
        // configuration is used throughout.
        JDBCConfigurationImpl conf = ((TestDB) ((Object[]) TestDB.params ().
            iterator ().next ())[1]).newConfiguration ();
        ClassLoader loader = TestDB.model (conf);
        // The model's package.jdo is resolved to a real file so the chooser can select it and
        // later steps can read what the editors saved into it.
        File jdo = new File (((URLClassLoader) loader).findResource
            ("kodo/jdbcmodel/package.jdo").toURI ());
        File dir = TestModel.tempDir ("workbench");
        File props = new File (dir, "kodo.properties");
        try (OutputStream out = new FileOutputStream (props))
        {
            conf.toProperties ().store (out, null);
        }
        File plain = TestModel.tempDir ("plain");
        // A loader over the still empty plain directory, with the model loader as parent, becomes
        // the context loader; metaDataActions compiles kodo.model into that directory later.
        Thread.currentThread ().setContextClassLoader (new URLClassLoader
            (new URL[]{ plain.toURI ().toURL () }, loader));
        // -properties loads the configuration written above; -ideDir is where the workbench keeps
        // workbench.schema and the state a restart restores.
        LicensedIde.start (new String[]{ "-properties", props.getPath (),
            "-ideDir", dir.getPath () });
        final JFrame frame = Ide.getManager ().getFrame ();
        final MetaDataIde ide = MetaDataIde.getIde ();
        final IdeMappingRepository repos = ide.getRepos ();
        try
        {
            // mount through File menu and chooser
            click (frame, IdeConstants.FILE, _loc.get ("metaide-mount"));
            // dialog polls until a showing dialog holds a chooser, since the mount action opens it
            // later on the event thread.
            final JFileChooser fc = (JFileChooser) find (dialog
                (JFileChooser.class), JFileChooser.class, null);
            SwingUtilities.invokeAndWait (() -> {
                fc.setSelectedFiles (new File[]{ jdo });
                fc.approveSelection ();
            });
            // Mounting finishes asynchronously; the repository holding exactly one file is the
            // signal.
            waitFor ("mount", () -> repos.getMountedFiles ().length == 1);

            JTree[] trees = new JTree[2];
            // The first JTree in the frame is taken as the metadata explorer and the next
            // different one as the schema explorer, which relies on component order.
            trees[0] = (JTree) find (frame, JTree.class, null);
            trees[1] = (JTree) find (frame, JTree.class, c -> c != trees[0]);
            final JTree metaTree = trees[0];
            final JTree schemaTree = trees[1];
            TreeNode pkg = (TreeNode) metaTree.getModel ().getChild
                (metaTree.getModel ().getRoot (), 0);
            assertEquals ("kodo.jdbcmodel", pkg.toString ());
            assertEquals (7, pkg.getChildCount ());

            // add mapping on every class: the virtual schema gets tables
            TreePath[] paths = new TreePath[pkg.getChildCount ()];
            for (int i = 0; i < paths.length; i++)
                paths[i] = path (metaTree, pkg, pkg.getChildAt (i));
            select (metaTree, paths);
            click (frame, META_MENU, label (AddMappingAction.class,
                "addmapping-label"));
            final TreeModel schemas = schemaTree.getModel ();
            // Done once the schema tree has a first schema holding at least one table.
            waitFor ("schema", () -> schemas.getChildCount
                (schemas.getRoot ()) > 0 && schemas.getChildCount
                (schemas.getChild (schemas.getRoot (), 0)) > 0);

            // create DB script from the schema root
            select (schemaTree, new TreePath[]{ new TreePath
                (schemas.getRoot ()) });
            // WriteSQL asks for an output file through a chooser; the script is done once that
            // file has content.
            File sql = new File (dir, "create.sql");
            click (frame, IdeSchemaFactory.SCHEMA_MENU, label
                (WriteSQLAction.class, "writesql-label"));
            choose (sql);
            waitFor ("sql", () -> sql.length () > 0);
            assertTrue (read (sql).toUpperCase ().contains ("CREATE TABLE"));

            // open a table, add a column and save the workbench schema
            Object schema = schemas.getChild (schemas.getRoot (), 0);
            Object table = schemas.getChild (schema, 0);
            select (schemaTree, new TreePath[]{ new TreePath (new Object[]{
                schemas.getRoot (), schema, table }) });
            // The editor tab pane is the one with its tabs at the bottom, which sets it apart from
            // any other tabbed pane in the frame.
            final JTabbedPane tabs = (JTabbedPane) find (frame,
                JTabbedPane.class, c -> ((JTabbedPane) c).getTabPlacement ()
                == SwingConstants.BOTTOM);
            click (frame, IdeSchemaFactory.SCHEMA_MENU, label
                (EditTableAction.class, "edittable-label"));
            waitFor ("table editor", () -> tabs.getTabCount () == 1);
            final Container tab = (Container) tabs.getSelectedComponent ();
            // Add appends a row to the column grid, and the first cell of that new last row gets
            // the name WB_NOTE.
            SwingUtilities.invokeAndWait (() -> {
                ((AbstractButton) find (tab, AbstractButton.class, c ->
                    IdeConstants.ADD.equals (((AbstractButton) c).getText ()))).
                    doClick ();
                JTable grid = (JTable) find (tab, JTable.class, null);
                grid.setValueAt ("WB_NOTE", grid.getRowCount () - 1, 0);
            });
            click (frame, IdeConstants.FILE, label (EditingPane.class,
                "editing-save"));
            File stored = new File (dir, "workbench.schema");
            // read returns an empty string until the file exists, so the wait also covers a save
            // that is still being written.
            waitFor ("schema saved", () -> stored.exists ()
                && read (stored).toUpperCase ().contains ("WB_NOTE"));

            // the change script adds what the database lacks
            select (schemaTree, new TreePath[]{ new TreePath
                (schemas.getRoot ()) });
            // The change script compares the workbench schema with the database, so WB_NOTE, which
            // only the workbench has, must show up in it.
            File mod = new File (dir, "change.sql");
            click (frame, IdeSchemaFactory.SCHEMA_MENU, label
                (WriteModSQLAction.class, "writemodsql-label"));
            choose (mod);
            waitFor ("change script", () -> read (mod).toUpperCase ().
                contains ("WB_NOTE"));

            // metadata editor of Emp: toggle a flag, save the .jdo file
            TreeNode emp = null;
            // Emp is found by its node text among the package's classes.
            for (int i = 0; i < pkg.getChildCount (); i++)
                if ("Emp".equals (pkg.getChildAt (i).toString ()))
                    emp = pkg.getChildAt (i);
            select (metaTree, new TreePath[]{ path (metaTree, pkg, emp) });
            click (frame, META_MENU, _loc.get ("metaide-editmeta"));
            waitFor ("meta editor", () -> tabs.getTabCount () == 2);
            // Tab 1 is the metadata editor opened after the table editor at tab 0; toggling its
            // first checkbox must show up in the saved file as requires-extent="false".
            SwingUtilities.invokeAndWait (() -> ((JCheckBox) find ((Container)
                tabs.getComponentAt (1), JCheckBox.class, null)).doClick ());
            click (frame, IdeConstants.FILE, label (EditingPane.class,
                "editing-save"));
            waitFor ("jdo saved", () -> read (jdo).contains
                ("requires-extent=\"false\""));

            // visualize Emp
            click (frame, META_MENU, label (VisualizeAction.class,
                "visualize-label"));
            waitFor ("visual editor", () -> tabs.getTabCount () == 3);
            // The graph component can appear after the tab does, hence waitFind rather than find.
            final GraphComponent graph = (GraphComponent) waitFind
                ((Container) tabs.getComponentAt (2), GraphComponent.class);
            // Painting into an off-screen 2000 by 2000 image gives the graph a paint pass before
            // its labels are checked: some label must end in "(BIGINT)" and none in "(OTHER)".
            SwingUtilities.invokeAndWait (() -> graph.paint (new BufferedImage
                (2000, 2000, BufferedImage.TYPE_INT_RGB).getGraphics ()));
            assertNotNull (find (graph, JLabel.class, c -> String.valueOf
                (((JLabel) c).getText ()).endsWith ("(BIGINT)")));
            assertNull (find (graph, JLabel.class, c -> String.valueOf
                (((JLabel) c).getText ()).endsWith ("(OTHER)")));

            // a restart restores the mounted files and the open editors
            IdeMappingRepository again = new IdeMappingRepository (ide.
                getJDBCConfiguration (), ide.getClassLoader (), dir);
            assertEquals (jdo.getAbsoluteFile (), again.getMountedFiles ()[0]);
            final EditingPane[] pane = new EditingPane[1];
            // EditingPane is a Swing component, so it is built on the event thread; the
            // one-element array carries it back out of the lambda.
            SwingUtilities.invokeAndWait (() -> pane[0] = new EditingPane
                (new EditorFactory[]{ new MetaDataEditorFactory (again,
                ide.getClassLoader ()), new TableEditorFactory (again) }));
            // Metadata editors are identified by class name and table editors by their tab title,
            // here the title of tab 0.
            assertTrue (pane[0].isShowing (MetaDataEditorFactory.getEditorId
                ("kodo.jdbcmodel.Emp")));
            assertTrue (pane[0].isShowing (TableEditorFactory.getEditorId
                (tabs.getTitleAt (0))));
            editMappings (frame, metaTree, pkg, tabs, new File (jdo.
                getParentFile (), "package.mapping"));

            // the wizard writes class-level metadata and mounts it
            click (frame, IdeConstants.FILE, _loc.get ("metaide-wizard"));
            // The wizard is recognized as the showing dialog that holds radio buttons.
            final JDialog wiz = dialog (JRadioButton.class);
            button (wiz, label (TypeChooser.class, "type-class-label"));
            // Each button call waits for the button to be showing and enabled, clicks it later,
            // and pauses 300 ms so the next page can appear.
            button (wiz, IdeConstants.NEXT);
            final JTextField name = (JTextField) waitFind (wiz,
                JTextField.class);
            SwingUtilities.invokeAndWait (() -> name.setText
                ("kodo.jdbcmodel.ProjectId"));
            button (wiz, IdeConstants.ADD);
            button (wiz, IdeConstants.FINISH);
            File made = new File (dir, "ProjectId.jdo");
            // The chooser is given the IDE directory, and ProjectId.jdo is written into it.
            choose (dir);
            waitFor ("wizard file", () -> made.exists ()
                && read (made).contains ("ProjectId"));

            // Runs while the first model is still mounted, so its tree nodes and editor tabs stay
            // in place.
            metaDataActions (conf, plain, frame, metaTree, schemas, tabs, dir);

            // unmount the model through the sized dialog
            select (metaTree, new TreePath[]{ new TreePath (metaTree.
                getModel ().getRoot ()) });
            click (frame, META_MENU, label (UnmountFileAction.class,
                "unmount-label"));
            JDialog unmount = dialog (JList.class);
            // A width over 100 pixels shows the dialog was given a real size rather than left
            // collapsed.
            assertTrue (unmount.getWidth () > 100);
            final JList list = (JList) find (unmount, JList.class, null);
            SwingUtilities.invokeAndWait (() -> list.setSelectedValue
                (jdo.getAbsoluteFile (), false));
            button (unmount, IdeConstants.REMOVE);
            // The removal is done once the list is down to one entry.
            waitFor ("unmount", () -> list.getModel ().getSize () == 1);
            button (unmount, IdeConstants.CLOSE);
            assertFalse (java.util.Arrays.asList (repos.getMountedFiles ()).
                contains (jdo.getAbsoluteFile ()));
        }
        finally
        {
            // Every other window is disposed first, and the manager's listener comes off before
            // the frame is disposed, because it would exit the JVM on close.
            SwingUtilities.invokeAndWait (() -> {
                for (Window w : Window.getWindows ())
                    if (w != frame)
                        w.dispose ();
                frame.removeWindowListener (Ide.getManager ());
                frame.dispose ();
            });
            Ide.getManager ().getStatus ().halt ();
        }
    }

    private static String label (Class cls, String key)
    {
        return Localizer.forPackage (cls).get (key);
    }

    /**
     * Any read failure, such as a file not yet written, yields an empty string, so waitFor
     * conditions stay false and retry instead of throwing.
     */
    private static String read (File f)
    {
        try
        {
            return new String (Files.readAllBytes (f.toPath ()), "UTF-8");
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /**
     * Builds a three-level path of root, package and node, which fits only nodes that sit directly
     * under a package beneath the root.
     */
    private static TreePath path (JTree tree, Object pkg, Object node)
    {
        return new TreePath (new Object[]{ tree.getModel ().getRoot (), pkg,
            node });
    }

    private static void select (final JTree tree, final TreePath[] paths)
        throws Exception
    {
        // Selection changes fire the explorers' listeners, so they are made on the event thread
        // and finished before select returns.
        SwingUtilities.invokeAndWait (() -> tree.setSelectionPaths (paths));
    }

    /**
     * Click the item of the given top menu, later on the event thread, as
     * its action may open a modal dialog.
     */
    private static void click (JFrame frame, String menu, String item)
    {
        // Searches each top menu titled menu for an item with the given text; getItem returns null
        // for separators, hence the null check.
        JMenuBar bar = frame.getJMenuBar ();
        for (int i = 0; i < bar.getMenuCount (); i++)
        {
            JMenu m = bar.getMenu (i);
            for (int j = 0; m.getText ().equals (menu)
                && j < m.getItemCount (); j++)
            {
                final AbstractButton b = m.getItem (j);
                if (b != null && item.equals (b.getText ()))
                {
                    SwingUtilities.invokeLater (() -> b.doClick ());
                    return;
                }
            }
        }
        fail ("no menu item " + menu + "/" + item);
    }

    private static void button (final Container c, final String text)
        throws Exception
    {
        // With a text, waitFind also requires the button to be showing, so a button on a hidden
        // wizard page is not taken.
        final AbstractButton b = (AbstractButton) waitFind (c, AbstractButton.class,
            text);
        waitFor ("enabled " + text, () -> b.isEnabled ());
        SwingUtilities.invokeLater (() -> b.doClick ());
        // The fixed pause gives the click, queued with invokeLater, time to take effect before the
        // next step looks for its result.
        Thread.sleep (300);
    }

    private static void choose (final File f)
        throws Exception
    {
        final JFileChooser fc = (JFileChooser) find (dialog
            (JFileChooser.class), JFileChooser.class, null);
        SwingUtilities.invokeAndWait (() -> {
            fc.setSelectedFiles (new File[]{ f });
            fc.approveSelection ();
        });
    }

    /**
     * The visible dialog holding a component of the given type.
     */
    static JDialog dialog (final Class type)
        throws Exception
    {
        // The loop does not stop at the first hit, so when several dialogs qualify, the last one
        // in Window.getWindows order wins.
        final JDialog[] found = new JDialog[1];
        waitFor ("dialog with " + type.getName (), () -> {
            for (Window w : Window.getWindows ())
                if (w instanceof JDialog && w.isShowing ()
                    && find ((Container) w, type, null) != null)
                    found[0] = (JDialog) w;
            return found[0] != null;
        });
        return found[0];
    }

    private static Component waitFind (final Container c, final Class type)
        throws Exception
    {
        return waitFind (c, type, null);
    }

    private static Component waitFind (final Container c, final Class type,
        final String text)
        throws Exception
    {
        final Component[] found = new Component[1];
        // With a text, the predicate casts each candidate to AbstractButton, so a text is meant
        // only for button types.
        waitFor (type.getName () + " " + text, () -> (found[0] = find (c,
            type, text == null ? null : (Component b) -> b.isShowing ()
            && text.equals (((AbstractButton) b).getText ()))) != null);
        return found[0];
    }

    static Component find (Container c, Class type,
        java.util.function.Predicate<Component> p)
    {
        // Each component is tested before its children are searched, so the first match in
        // component order wins; a null predicate accepts any component of the type.
        Component[] comps = c.getComponents ();
        for (int i = 0; i < comps.length; i++)
        {
            if (type.isInstance (comps[i]) && (p == null || p.test (comps[i])))
                return comps[i];
            if (comps[i] instanceof Container)
            {
                Component found = find ((Container) comps[i], type, p);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static void waitFor (String what, BooleanSupplier cond)
        throws Exception
    {
        // On timeout the failure lists the classes of all showing windows, which shows whether an
        // unexpected dialog was in the way.
        long end = System.currentTimeMillis () + 30000;
        while (!cond.getAsBoolean ())
        {
            if (System.currentTimeMillis () > end)
            {
                StringBuilder buf = new StringBuilder ();
                for (Window w : Window.getWindows ())
                    if (w.isShowing ())
                        buf.append (w.getClass ().getName ()).append (' ');
                fail ("timed out: " + what + "; showing: " + buf);
            }
            Thread.sleep (100);
        }
    }

    /**
     * The MetaData actions on kodo.model, compiled plain into a directory
     * of the workbench's class path and mapped by the mapping tool: build
     * schema from mapping gives its tables with their columns; enhance
     * makes its classes persistence-capable; a column renamed in Person's
     * mapping goes into its table by a later build; dropping the mapping
     * info of Company and Employee drops the tables of Company from the
     * workbench schema and keeps Person's, which Employee used too.
     */
    private static void metaDataActions (JDBCConfigurationImpl conf,
        File plain, JFrame frame, JTree metaTree, final TreeModel schemas,
        JTabbedPane tabs, File dir)
        throws Exception
    {
        // kodo.model is compiled into the plain directory, and the mapping tool's refresh writes
        // its mappings before the file is mounted; the run must report true.
        TestModel.compile (plain);
        File jdo = new File (plain, "kodo/model/package.jdo");
        assertTrue (MappingTool.run (MetaDataIde.getIde ().
            getJDBCConfiguration (), "refresh", new String[]{ jdo.
            getPath () }, null, "refresh", false, false, false, true, true,
            true, null, TestModel.loader (plain)));
        click (frame, IdeConstants.FILE, _loc.get ("metaide-mount"));
        choose (jdo);
        // Mounting is done once the kodo.model package shows three classes in the tree.
        waitFor ("mounted", () -> paths (metaTree, "kodo.model", null).
            length == 3);
        select (metaTree, paths (metaTree, "kodo.model", null));
        click (frame, META_MENU, label (BuildSchemaMappingAction.class,
            "buildschema-label"));
        File stored = new File (dir, "workbench.schema");
        // (?s) lets . match newlines, so this waits until the stored schema has a COMPANY table
        // followed by a column element.
        waitFor ("built", () -> read (stored).matches
            ("(?s).*<table name=\"COMPANY\">\\s*<column .*"));
        Object schema = schemas.getChild (schemas.getRoot (), 0);
        // Every table in the first schema must have at least one column.
        for (int i = 0; i < schemas.getChildCount (schema); i++)
            assertTrue (schemas.getChild (schema, i).toString (), schemas.
                getChildCount (schemas.getChild (schema, i)) > 0);
        // Person's table, which Company's keys join, holds Employee's column
        String person = read (stored).split ("<table name=\"PERSON\">")[1].
            split ("</table>")[0];
        // The Person table section must hold both a BIGINT JDOID column and Employee's SALARY
        // column.
        assertTrue (person, person.contains ("\"JDOID\" type=\"BIGINT\"")
            && person.contains ("\"SALARY\""));

        // enhanced, compiled anew and enhanced again
        File emp = new File (plain, "kodo/model/Employee.class");
        // The first pass enhances the plain classes; the second recompiles, which overwrites them,
        // then enhances again. Each pass waits for Employee.class to contain jdoReplaceField, a
        // name the enhancement adds.
        for (int i = 0; i < 2; i++)
        {
            if (i == 1)
                TestModel.compile (plain);
            click (frame, META_MENU, label (EnhancerAction.class,
                "enhancer-label"));
            waitFor ("enhanced", () -> read (emp).contains
                ("jdoReplaceField"));
        }
        // The enhanced classes serve as context loader for a persistence round trip, and the
        // previous loader is restored in finally.
        ClassLoader enhanced = TestModel.loader (plain);
        ClassLoader old = Thread.currentThread ().getContextClassLoader ();
        Thread.currentThread ().setContextClassLoader (enhanced);
        try
        {
            // A new Employee is committed in one manager, then a fresh manager looks it up by
            // object id and must read back the name "Ann".
            PersistenceManager pm = TestDB.pmf (conf).
                getPersistenceManager ();
            pm.currentTransaction ().begin ();
            Object ann = Class.forName ("kodo.model.Employee", true, enhanced).
                getConstructor (String.class, int.class, double.class).
                newInstance ("Ann", 30, 10.0);
            pm.makePersistent (ann);
            pm.currentTransaction ().commit ();
            Object oid = pm.getObjectId (ann);
            pm.close ();
            pm = TestDB.pmf (conf).getPersistenceManager ();
            assertEquals ("Ann", TestDB.get (pm.getObjectById (oid, true),
                "name"));
            pm.close ();
        }
        finally
        {
            Thread.currentThread ().setContextClassLoader (old);
        }

        // a column renamed in the mapping is built into the held table
        TreeNode model = (TreeNode) paths (metaTree, "kodo.model", null)[0].
            getParentPath ().getLastPathComponent ();
        editColumn (frame, metaTree, model, tabs, "Person", "age", "AGE_X");
        click (frame, META_MENU, label (BuildSchemaMappingAction.class,
            "buildschema-label"));
        // Only the PERSON table section is checked, so an AGE_X column anywhere else would not
        // satisfy the wait.
        waitFor ("rebuilt", () -> read (stored).split ("<table name=\"PERSON"
            + "\">")[1].split ("</table>")[0].contains ("\"AGE_X\""));
        final JProgressBar busy = (JProgressBar) find (frame,
            JProgressBar.class, null);
        // The frame's progress bar stays indeterminate while an action runs; waiting for it to
        // stop keeps the drop below from overlapping the build.
        waitFor ("build ended", () -> !busy.isIndeterminate ());

        select (metaTree, paths (metaTree, "kodo.model", "Company Employee"));
        click (frame, META_MENU, label (DropMappingAction.class,
            "dropmapping-label"));
        // The closing </schemas> tag is required as well, so a half-written file that merely lacks
        // COMPANY does not pass.
        waitFor ("dropped", () -> {
            String xml = read (stored);
            return xml.contains ("\"PERSON\"") && xml.contains
                ("</schemas>") && !xml.contains ("\"COMPANY\"");
        });
        // No table name in the workbench schema may start with "COMPA".
        for (int i = 0; i < schemas.getChildCount (schema); i++)
            assertFalse (schemas.getChild (schema, i).toString ().
                startsWith ("COMPA"));
        // Unmounted straight through the repository, which leaves the menus for the final unmount
        // step.
        MetaDataIde.getIde ().getRepos ().unmountFile (jdo);
    }

    /**
     * The paths of the classes of the package in the metadata tree whose
     * names the list holds, or all of them for null.
     */
    private static TreePath[] paths (JTree tree, String pkg, String names)
    {
        TreeModel model = tree.getModel ();
        java.util.List paths = new java.util.ArrayList ();
        for (int i = 0; i < model.getChildCount (model.getRoot ()); i++)
        {
            Object node = model.getChild (model.getRoot (), i);
            for (int j = 0; pkg.equals (node.toString ())
                && j < model.getChildCount (node); j++)
                if (names == null || (" " + names + " ").contains (" "
                    + model.getChild (node, j) + " "))
                    paths.add (path (tree, node, model.getChild (node, j)));
        }
        return (TreePath[]) paths.toArray (new TreePath[paths.size ()]);
    }

    /**
     * The mapping editor writes the flat class map of Temp, and a column
     * saved for Address stays through Add mapping.
     */
    private static void editMappings (JFrame frame, JTree metaTree,
        TreeNode pkg, JTabbedPane tabs, File mapping)
        throws Exception
    {
        // Temp's weeks field gets column WEEKS2, and the saved map for Temp must also be flat.
        editColumn (frame, metaTree, pkg, tabs, "Temp", "weeks", "WEEKS2");
        String temp = mapped (mapping, "Temp");
        assertTrue (temp, temp.contains ("WEEKS2")
            && temp.contains ("<jdbc-class-map type=\"flat\"/>"));

        // Address's city field is saved with column STREET before Add mapping runs again; the
        // refresh must keep that column.
        editColumn (frame, metaTree, pkg, tabs, "Address", "city", "STREET");
        click (frame, META_MENU, label (AddMappingAction.class,
            "addmapping-label"));
        // the status is busy from the click until the action's worker ends
        SwingUtilities.invokeAndWait (() -> {});
        SwingUtilities.invokeAndWait (() -> {});
        // Looked up only after the two empty tasks, by which time the bar has turned busy, so the
        // wait cannot end before the worker starts.
        final JProgressBar busy = (JProgressBar) find (frame,
            JProgressBar.class, null);
        waitFor ("refresh", () -> !busy.isIndeterminate ());
        String address = mapped (mapping, "Address");
        assertTrue (address, address.contains ("\"city\"> <jdbc-field-map "
            + "type=\"value\" column=\"STREET\""));
    }

    /**
     * Edit Mapping on the class, set the field's column and save.
     */
    private static void editColumn (JFrame frame, JTree metaTree,
        TreeNode pkg, final JTabbedPane tabs, String cls, final String field,
        final String column)
        throws Exception
    {
        for (int i = 0; i < pkg.getChildCount (); i++)
            if (cls.equals (pkg.getChildAt (i).toString ()))
                select (metaTree, new TreePath[]{ path (metaTree, pkg,
                    pkg.getChildAt (i)) });
        // The new mapping editor opens as the next tab, so its index is the tab count taken before
        // the click.
        final int n = tabs.getTabCount ();
        click (frame, META_MENU, _loc.get ("metaide-editmapping"));
        waitFor ("mapping editor", () -> tabs.getTabCount () == n + 1);
        SwingUtilities.invokeAndWait (() -> {
            // The tab's first ComboPanel selects the field, and its first text field takes the
            // column name.
            Container tab = (Container) tabs.getComponentAt (n);
            ((ComboPanel) find (tab, ComboPanel.class, null)).setSelectedItem
                (field);
            ((JTextField) find (tab, JTextField.class, null)).setText (column);
        });
        click (frame, IdeConstants.FILE, label (EditingPane.class,
            "editing-save"));
        // An empty task drains the event queue so the save queued above has run before editColumn
        // returns.
        SwingUtilities.invokeAndWait (() -> {});
    }

    /**
     * The class's part of the mapping file, on one line.
     */
    private static String mapped (File mapping, String cls)
    {
        // Collapsing whitespace to single spaces lets the checks match text across line breaks,
        // e.g. "\"city\"> <jdbc-field-map".
        String map = read (mapping).replaceAll ("\\s+", " ");
        // Keeps the text from the class element's start up to, but not including, the first
        // "</class>" after it.
        map = map.substring (map.indexOf ("<class name=\"" + cls + "\">"));
        return map.substring (0, map.indexOf ("</class>"));
    }
}
