/*
 * Shows a graph of a chosen set of persistent classes in a scrollable panel and keeps it in step
 * with saved mapping edits. Classes come in through addToGraph, which stores them in a set keyed
 * by class name and redraws at once. As a listener on the editing pane, the editor marks the graph
 * stale when a mapping editor saves one of the graphed classes. A stale graph is redrawn on the
 * next getComponent call, or after a yes/no prompt on activation. Closing unregisters the listener
 * and clears the factory's shared instance.
 */
package kodo.jdbc.ide.meta.editor;

import com.belridex.graph.Graph;
import com.belridex.ide.Ide;
import com.belridex.ide.util.ContextProvider;
import com.belridex.ide.util.IconManager;
import com.belridex.ide.visual.GraphComponent;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import kodo.jdbc.ide.meta.MetaDataIde;
import kodo.jdbc.ide.meta.visual.GraphDetail;
import kodo.jdbc.ide.meta.visual.GraphGenerator;
import kodo.jdbc.ide.meta.visual.KodoGraphUI;
import kodo.jdbc.meta.MappingRepository;
import kodo.jdbc.schema.DynamicSchemaFactory;
import kodo.meta.ClassMetaData;

import serp.util.Localizer;

public class VisualizationEditor
    implements Editor, EditorListener
{
    private static final IconManager _icon = 
        IconManager.forClass(MetaDataIde.class);

    private static final Localizer _loc = Localizer.forPackage
        (VisualizationEditor.class);

    public static final String ID = VisualizationEditor.class.getName();

    private VisualizationEditorFactory _factory;
    private EditingPane _editor;
    private JScrollPane _scroll;
    private JPanel _panel;
    /**
     * Becomes false when a saved mapping affects a graphed class and the drawing is stale.
     */
    private boolean _valid = true;
    /**
     * Null until the first addToGraph call, and again after close. It holds Meta wrappers, so each
     * class appears only once.
     */
    private Set _metas = null;
    /**
     * Graph detail settings that persist across redraws and are changed through the context-click
     * dialog.
     */
    private GraphDetail _detail = new GraphDetail();
    private Context _context = new Context();

    public VisualizationEditor(EditingPane editor, 
        VisualizationEditorFactory factory)
    {
        _editor = editor;
        _factory = factory;
        buildComponent();
        editor.addEditorListener(this);
    }

    public JComponent getComponent()
    {
        // Redraws lazily, and only when the graph is stale and something is graphed. An empty
        // editor just shows the blank panel.
        if (!_valid && _metas != null)
            drawGraph();

        return _scroll;
    }

    public EditorFactory getFactory()
    {
        return _factory;
    }

    public String getId()
    {
        return ID;
    }

    public Icon getIcon()
    {
        return _icon.getIcon("visual.gif");
    }

    public String getLabel()
    {
        return _loc.get("visual-label");
    }

    public void notifyActivate()
    {
        if (!_valid)
        {
            // The prompt runs later on the Swing event thread rather than inside the activation
            // call.
            SwingUtilities.invokeLater(new Runnable ()
            {
                public void run()
                {
                    int val = JOptionPane.showConfirmDialog(_scroll, 
                        _loc.get("visual-dirty"), 
                        _loc.get("visual-dirty-title"),
                        JOptionPane.YES_NO_OPTION, 
                        JOptionPane.QUESTION_MESSAGE);
                    // Answering no keeps the current drawing and sets the flag, so later
                    // activations and getComponent calls neither prompt nor redraw. Answering yes,
                    // or closing the dialog, redraws the graph.
                    if (val == JOptionPane.NO_OPTION)
                        _valid = true;   // allow passthrough
                    else
                        drawGraph();
                }
            });
        }
    }

    public void notifyClose()
    {
        // Unregistering stops later saves from reaching this editor. The factory's shared
        // reference to it is dropped as well.
        _editor.removeEditorListener(this);
        _metas = null;
        VisualizationEditorFactory.closeEditor();
    }

    public void save()
    {
    }

	public void editorSaved(String factoryId, String editorId)
    {
        // if they update a mapping file, mark it dirty
        if (!"MAPPINGINFO$".equals(factoryId))
            return;

        // no graph? no problem
        if (_metas == null)
            return;

        Iterator iter = _metas.iterator();
        // The loop stops at the first graphed class whose name matches the class behind the saved
        // mapping editor's id, since one match is enough to make the graph stale.
        while (_valid && iter.hasNext())
        {
            Meta meta = (Meta) iter.next();
            if (meta.meta.getDescribedType().getName().equals
                (MappingEditorFactory.getClassName(editorId)))
                _valid = false;
        }
	}

    /**
     * Build the component.
     */
    private void buildComponent()
    {
        _panel = new JPanel(new GridLayout(1, 1));
        _scroll = new JScrollPane(_panel, 20, 30);
        _scroll.setPreferredSize(new Dimension(450, 350));
    }

    /**
     * Get the metadata objects from the wrapper objects.
     */
    private ClassMetaData[] getMetaDatas()
    {
        if (_metas == null)
            return new ClassMetaData[0];

        ClassMetaData[] metas = new ClassMetaData[_metas.size()];
        int idx = 0;
        // idx advances with the iterator, filling the array in the set's iteration order, which a
        // HashSet does not define.
        for (Iterator iter = _metas.iterator(); iter.hasNext(); idx++)
            metas[idx] = ((Meta) iter.next()).meta;
        return metas;
    }

    /**
     * Add classes to the graph.
     */
    void addToGraph(ClassMetaData[] metas)
    {
        if (_metas == null)
            _metas = new HashSet();
        // Classes already present are not duplicated, since Meta equality is by class name and
        // HashSet keeps the existing entry.
        for (int i = 0; i < metas.length; i++)
            _metas.add(new Meta(metas[i]));
        drawGraph();
	}

    /**
     * Draw the graph from the components' data.
     */
    private void drawGraph()
    {
        try
        {
            // get meta data objects
            ClassMetaData[] metas = getMetaDatas();

            // create a mapping repository that contains only in-memory
            // changes in the repository
            MappingRepository repos = _factory.getRepository();
            // Reuses the innermost delegate of the factory's repository and, below, its mapping
            // info repository. The copy gets its own newly configured dynamic schema group.
            MappingRepository tempRepos = new MappingRepository
                (MetaDataIde.getIde().getJDBCConfiguration(), 
                    repos.getInnermostDelegate());
            DynamicSchemaFactory schema = new DynamicSchemaFactory();
            schema.setConfiguration(MetaDataIde.getIde().getJDBCConfiguration());
            tempRepos.setMappingInfoRepository(repos.getMappingInfoRepository());
            tempRepos.setSchemaGroup(schema);
            
            GraphGenerator gen = new GraphGenerator(tempRepos, _detail);
            Graph graph = gen.generateGraph(metas);
            GraphComponent gc = new GraphComponent(graph, new KodoGraphUI());
            gc.setContextProvider(_context);

            // Set only after the graph has been generated, so a failure during generation leaves
            // the stale flag and the previous drawing as they were.
            _valid = true;
            _panel.removeAll();
            _panel.add(gc);
            _panel.revalidate();
            _panel.repaint();
        }
        catch (Throwable t)
        {
            // Any Throwable, errors included, is reported to the IDE using the throwable's own
            // message.
            Ide.getManager().raiseError(t.getMessage(), t);
        }
    }

    /**
     * Wrapper for class meta data.
     */
    private class Meta
    {
        ClassMetaData meta;

        public Meta(ClassMetaData meta)
        {
            this.meta = meta;
        }

        public int hashCode()
        {
            // Hash and equality use only the described class name, so two metadata objects for the
            // same class count as one entry.
            return meta.getDescribedType().getName().hashCode();
        }

        public boolean equals(Object o)
        {
            if (o == null || !(o instanceof Meta))
                return false;
            return meta.getDescribedType().getName().equals
                (((Meta) o).meta.getDescribedType().getName());
        }
    }

    /**
     * Handles context clicks on the graph.
     */
    private class Context
        implements ContextProvider
    {
        public void handleContextClick(MouseEvent me, int x, int y)
        {
            // allow user to configure via dialog and refresh
            if (_detail.configureByDialog(null))
                drawGraph();
        }
    }
}
