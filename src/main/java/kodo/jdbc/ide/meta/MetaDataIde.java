/*
 * Builds the workbench window on top of the generic Ide framework. initialize creates a combined
 * class loader and the mapping repository, then wires a metadata explorer and a schema explorer,
 * each with its actions, beside an editing pane of four editor factories. The loader, repository
 * and pane are created in initialize and shared by every action and menu item, so they are null
 * until it runs. File menu items mount chosen .jdo files or run the metadata wizard, which writes
 * new metadata to disk and mounts it. On shutdown the virtual schema is saved through the
 * repository.
 */
package kodo.jdbc.ide.meta;

import com.belridex.conf.Configuration;
import com.belridex.ide.Ide;
import com.belridex.ide.IdeConstants;
import com.belridex.ide.ui.MultiPaneComponent;
import com.belridex.ide.ui.SMenu;
import com.belridex.ide.util.SFileFilter;
import com.belridex.ide.util.SplashScreen;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.ide.Icons;
import kodo.jdbc.ide.meta.actions.AddMappingAction;
import kodo.jdbc.ide.meta.actions.AddSchemaAction;
import kodo.jdbc.ide.meta.actions.BuildSchemaMappingAction;
import kodo.jdbc.ide.meta.actions.DropMappingAction;
import kodo.jdbc.ide.meta.actions.DropSchemaAction;
import kodo.jdbc.ide.meta.actions.EditTableAction;
import kodo.jdbc.ide.meta.actions.EnhancerAction;
import kodo.jdbc.ide.meta.actions.ExportMappingAction;
import kodo.jdbc.ide.meta.actions.ExportSchemaAction;
import kodo.jdbc.ide.meta.actions.SchemaToolAction;
import kodo.jdbc.ide.meta.actions.UnmountFileAction;
import kodo.jdbc.ide.meta.actions.VisualizeAction;
import kodo.jdbc.ide.meta.actions.WriteModSQLAction;
import kodo.jdbc.ide.meta.actions.WriteSQLAction;
import kodo.jdbc.ide.meta.editor.EditingPane;
import kodo.jdbc.ide.meta.editor.EditorFactory;
import kodo.jdbc.ide.meta.editor.MappingEditorFactory;
import kodo.jdbc.ide.meta.editor.MetaDataEditorFactory;
import kodo.jdbc.ide.meta.editor.TableEditorFactory;
import kodo.jdbc.ide.meta.editor.VisualizationEditorFactory;
import kodo.jdbc.ide.meta.explorer.MetaDataAction;
import kodo.jdbc.ide.meta.explorer.MetaDataExplorer;
import kodo.jdbc.ide.meta.explorer.SchemaAction;
import kodo.jdbc.ide.meta.explorer.SchemaExplorer;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.jdbc.ide.meta.wizard.MetaDataWizard;
import kodo.jdbc.schema.SchemaGroup;
import kodo.meta.ClassMetaData;
import kodo.meta.JDOMetaDataSerializer;

import serp.util.Localizer;
import serp.util.MultiClassLoader;

/**
 * The development workbench: explorers of the mounted metadata and of the
 * virtual schema, their actions, and a pane of metadata, mapping, table
 * and visualization editors.
 */
public class MetaDataIde
    extends Ide
{
    private static final Localizer _loc = Localizer.forPackage
        (MetaDataIde.class);

    private MultiClassLoader _loader;
    private IdeMappingRepository _repos;
    private EditingPane _pane;

    public String getName ()
    {
        return _loc.get ("metaide-name");
    }

    public ImageIcon getSplashScreen ()
    {
        return Icons.getIde ().getIcon ("kodologobig.gif");
    }

    /**
     * The framework's configuration is the JDBC one, which is why getJDBCConfiguration can cast
     * it.
     */
    protected Configuration newConfiguration ()
    {
        return new JDBCConfigurationImpl ();
    }

    public JDBCConfiguration getJDBCConfiguration ()
    {
        return (JDBCConfiguration) getConfiguration ();
    }

    /**
     * Loads the classes the metadata names: the workbench's loader and
     * the thread's context loader.
     */
    public ClassLoader getClassLoader ()
    {
        return _loader;
    }

    public IdeMappingRepository getRepos ()
    {
        return _repos;
    }

    /**
     * The license check runs before anything else, so a failure stops the workbench before any
     * part is built.
     */
    public void initialize (JComponent content, SplashScreen splash)
    {
        getJDBCConfiguration ().getLicense ().assertCapabilities (512);
        splash.update (_loc.get ("metaide-splash-repos"), 50);
        // Combines the workbench's own loader with the thread's context loader. The same loader is
        // given to the repository and both metadata editor factories, so they resolve classes the
        // same way.
        _loader = new MultiClassLoader ();
        _loader.addClassLoader (getClass ().getClassLoader ());
        _loader.addClassLoader (Thread.currentThread ().
            getContextClassLoader ());
        _repos = new IdeMappingRepository (getJDBCConfiguration (), _loader,
            getConfig ().getStorageDir ());

        splash.update (_loc.get ("metaide-splash-ui"), 70);
        // The pane is created before the explorers because several actions below are given it to
        // open editors in.
        _pane = new EditingPane (new EditorFactory[]{
            new MetaDataEditorFactory (_repos, _loader),
            new MappingEditorFactory (_repos, _loader),
            new TableEditorFactory (_repos),
            new VisualizationEditorFactory (_repos), });

        SMenu file = getManager ().getMenu ().get (IdeConstants.FILE);
        file.addItem (_loc.get ("metaide-mount"), new ActionListener ()
        {
            public void actionPerformed (ActionEvent ae)
            {
                mount ();
            }
        });
        file.addItem (_loc.get ("metaide-wizard"), new ActionListener ()
        {
            public void actionPerformed (ActionEvent ae)
            {
                createMetaData ();
            }
        });

        MetaDataExplorer meta = new MetaDataExplorer (_repos);
        // The explorer is registered as a repository listener so that mounting or unmounting files
        // updates its tree.
        _repos.addMetaDataListener (meta);
        meta.addRootAction (new UnmountFileAction (), true);
        // Two instances of one action class: false opens the metadata editor and true the mapping
        // editor.
        meta.addMetaDataAction (new EditAction (false), true);
        meta.addMetaDataAction (new EditAction (true));
        meta.addMetaDataAction (new EnhancerAction ());
        meta.addMetaDataAction (new AddMappingAction (this, _pane));
        meta.addMetaDataAction (new DropMappingAction (this, _pane));
        meta.addMetaDataAction (new BuildSchemaMappingAction (this));
        meta.addMetaDataAction (new ExportMappingAction (this));
        meta.addMetaDataAction (new VisualizeAction (_pane));

        SchemaExplorer schema = new SchemaExplorer (_repos.getSchemaGroup ());
        schema.initialize (this);
        // The same AddSchemaAction is used as a root action and, wrapped in AddTableAction, as a
        // schema action.
        AddSchemaAction add = new AddSchemaAction ();
        schema.addRootAction (add);
        schema.addRootAction (new SchemaToolAction (_repos, schema));
        schema.addRootAction (new WriteSQLAction (_repos));
        schema.addRootAction (new WriteModSQLAction (_repos));
        schema.addRootAction (new ExportSchemaAction (_repos));
        schema.addSchemaAction (new EditTableAction (_pane), true);
        schema.addSchemaAction (new AddTableAction (add));
        schema.addSchemaAction (new DropSchemaAction (this));

        JTabbedPane explorers = new JTabbedPane ();
        explorers.addTab (_loc.get ("metaide-meta-tab"), new JScrollPane
            (meta.getComponent ()));
        explorers.addTab (_loc.get ("metaide-schema-tab"), new JScrollPane
            (schema.getComponent ()));
        // The explorers sit left of the editing pane, with the divider 250 pixels from the left.
        // The one-cell grid makes the split fill the content.
        JSplitPane split = new JSplitPane (JSplitPane.HORIZONTAL_SPLIT,
            explorers, _pane.getComponent ());
        split.setDividerLocation (250);
        content.setLayout (new GridLayout (1, 1));
        content.add (split);
    }

    /**
     * Keep the virtual schema for the next session.
     */
    protected void shutdown ()
    {
        // A runtime failure while saving is logged as a warning so it does not stop shutdown.
        // _repos is null when initialize never reached it.
        try
        {
            if (_repos != null)
                _repos.saveSchema ();
        }
        catch (RuntimeException re)
        {
            getManager ().getLog ().warn (re.getMessage (), re);
        }
    }

    /**
     * Mount the <code>.jdo</code> files the user chooses.
     */
    private void mount ()
    {
        // The chooser starts in the workbench directory, allows several files and filters to .jdo
        // files.
        JFileChooser chooser = new JFileChooser (getConfig ().getIdeDir ());
        chooser.setMultiSelectionEnabled (true);
        chooser.setFileFilter (SFileFilter.getFileFilter (_loc,
            "metaide-jdo-filter"));
        if (chooser.showOpenDialog (getManager ().getFrame ())
            == JFileChooser.APPROVE_OPTION)
            mount (chooser.getSelectedFiles ());
    }

    private void mount (File[] files)
    {
        // Each file is mounted on its own: a failure reports an error for that file and the loop
        // goes on with the rest.
        for (int i = 0; i < files.length; i++)
        {
            try
            {
                _repos.mountFile (files[i]);
            }
            catch (Exception e)
            {
                getManager ().raiseError (_loc.get ("metaide-mount-error",
                    files[i]), e);
            }
        }
    }

    /**
     * Run the metadata wizard, write its metadata below the directory the
     * user chooses and mount the files.
     */
    private void createMetaData ()
    {
        MetaDataWizard wizard = new MetaDataWizard (getJDBCConfiguration (),
            _loader);
        // The listener keeps this list in step with the wizard, adding and removing each class's
        // metadata as the user edits it.
        final List metas = new ArrayList ();
        wizard.addRepositoryListener (new MetaDataWizard.RepositoryListener ()
        {
            public void metaAdded (ClassMetaData meta)
            {
                metas.add (meta);
            }

            public void metaRemoved (ClassMetaData meta)
            {
                metas.remove (meta);
            }
        });
        Map res = wizard.getMultiPaneComponent ().show (getManager ().
            getFrame (), _loc.get ("metaide-wizard-title"));
        // Nothing is written if the dialog returned null or CANCEL or no metadata was made.
        if (res == null || res == MultiPaneComponent.CANCEL || metas.isEmpty ())
            return;

        JFileChooser chooser = new JFileChooser (getConfig ().getIdeDir ());
        chooser.setDialogTitle (_loc.get ("metaide-wizard-dir"));
        chooser.setFileSelectionMode (JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showSaveDialog (getManager ().getFrame ())
            != JFileChooser.APPROVE_OPTION)
            return;

        // The wizard assigns a file under the chosen directory to each metadata. If any file
        // exists and the user gives anything but OK, including closing the dialog, the whole write
        // is abandoned before anything is written.
        File[] files = wizard.assignFiles ((ClassMetaData[]) metas.toArray
            (new ClassMetaData[metas.size ()]), chooser.getSelectedFile ());
        for (int i = 0; i < files.length; i++)
            if (files[i].exists () && JOptionPane.showConfirmDialog
                (getManager ().getFrame (), _loc.get ("metaide-overwrite",
                files[i]), getName (), JOptionPane.OK_CANCEL_OPTION)
                != JOptionPane.OK_OPTION)
                return;

        JDOMetaDataSerializer ser = new JDOMetaDataSerializer
            (getJDBCConfiguration ());
        // All metadata goes into one serializer. If serializing fails, an error is raised and
        // nothing is mounted.
        for (int i = 0; i < metas.size (); i++)
            ser.addMetaData ((ClassMetaData) metas.get (i));
        try
        {
            ser.serialize ();
        }
        catch (Exception e)
        {
            getManager ().raiseError (_loc.get ("metaide-wizard-error"), e);
            return;
        }
        mount (files);
    }

    /**
     * The running workbench.
     */
    public static MetaDataIde getIde ()
    {
        // Throws IllegalArgumentException naming the running workbench's class when it is not a
        // MetaDataIde.
        Ide ide = Ide.getManager ().getIde ();
        if (!(ide instanceof MetaDataIde))
            throw new IllegalArgumentException (ide.getClass ().getName ());
        return (MetaDataIde) ide;
    }

    /**
     * <p>Usage: java kodo.jdbc.ide.meta.MetaDataIde [-properties &lt;file&gt;]
     * [-&lt;property&gt; &lt;value&gt;]* [-ideDir &lt;dir&gt;]
     * [-storage &lt;dir&gt;] [-ui &lt;look and feel class&gt;]</p>
     */
    public static void main (String[] args)
    {
        // Argument parsing and startup are left to Ide.main with a new instance of this workbench.
        Ide.main (new MetaDataIde (), args);
    }

    /**
     * Opens the metadata or the mapping editor of each selected class.
     */
    private class EditAction
        implements MetaDataAction
    {
        private final boolean _mapping;

        EditAction (boolean mapping)
        {
            _mapping = mapping;
        }

        public String getLabel ()
        {
            return _loc.get (_mapping ? "metaide-editmapping"
                : "metaide-editmeta");
        }

        /**
         * For the metadata editor the loop never runs, so it is always enabled. For the mapping
         * editor every selected class must have mapping info; an empty selection enables it.
         */
        public boolean isEnabled (ClassMetaData[] metas,
            IdeMappingRepository repos)
        {
            for (int i = 0; _mapping && i < metas.length; i++)
                if (repos.retrieveMappingInfo (metas[i]) == null)
                    return false;
            return true;
        }

        public void doAction (final ClassMetaData[] metas,
            IdeMappingRepository repos)
        {
            // The editors are opened later on the Swing event thread, one per selected class,
            // looked up by factory id and by the class name turned into an editor id.
            SwingUtilities.invokeLater (new Runnable ()
            {
                public void run ()
                {
                    for (int i = 0; i < metas.length; i++)
                    {
                        String name = metas[i].getDescribedType ().getName ();
                        if (_mapping)
                            _pane.addEditorById (MappingEditorFactory.
                                FACTORY_ID, MappingEditorFactory.getEditorId
                                (name));
                        else
                            _pane.addEditorById (MetaDataEditorFactory.
                                FACTORY_ID, MetaDataEditorFactory.getEditorId
                                (name));
                    }
                }
            });
        }
    }

    /**
     * Offers {@link AddSchemaAction} on a schema under a label of its own,
     * apart from its root entry.
     */
    private static class AddTableAction
        implements SchemaAction
    {
        private final AddSchemaAction _add;

        AddTableAction (AddSchemaAction add)
        {
            _add = add;
        }

        /**
         * Only the label differs from the wrapped action; enabling and running are delegated to
         * it.
         */
        public String getLabel ()
        {
            return _loc.get ("metaide-addtable");
        }

        public boolean isEnabled (Object[] comps, SchemaGroup group)
        {
            return _add.isEnabled (comps, group);
        }

        public void doAction (Object[] comps, SchemaGroup group)
        {
            _add.doAction (comps, group);
        }
    }
}
