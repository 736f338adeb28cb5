/*
 * Holds the wizard's state: the file type, its own metadata repository, and a map from class name
 * to generated metadata. It builds the pane component lazily, ordering the panes by their position
 * in the array from generatePanes. The class pane feeds names to addClass and removeClass. Those
 * methods load the class, generate or drop its metadata in the repository, and notify the
 * repository listeners. Once classes are added, assignFiles gives each metadata a source file
 * chosen by the current type.
 */
package kodo.jdbc.ide.meta.wizard;

import com.belridex.ide.IdeConstants;
import com.belridex.ide.ui.MultiPane;
import com.belridex.ide.ui.MultiPaneComponent;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import kodo.conf.JDOConfiguration;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOMetaDataRepository;
import kodo.meta.JDOMetaDataRepositoryImpl;
import kodo.meta.JDOTypes;

import serp.util.Localizer;
import serp.util.Strings;

/**
 * Wizard creating JDO metadata: the user picks the kind of
 * <code>.jdo</code> file, then the classes, whose default metadata goes
 * into the wizard's own repository.
 */
public class MetaDataWizard
{
    private static final Localizer _loc = Localizer.forPackage
        (MetaDataWizard.class);

    private final JDOConfiguration _conf;
    private final ClassLoader _loader;
    private final JDOMetaDataRepository _repos;
    private final List _listeners = new ArrayList ();
    /**
     * Keyed by the trimmed name as typed; removeClass looks the metadata up here, since the pane's
     * list holds only names.
     */
    private final Map _metas = new HashMap ();
    private MultiPaneComponent _multi;
    /**
     * Starts at package-level; assignFiles treats any value other than 2 or 3 as package-level
     * too.
     */
    private int _type = 1;

    public MetaDataWizard (JDOConfiguration conf, ClassLoader loader)
    {
        _conf = conf;
        _loader = loader;
        _repos = new JDOMetaDataRepositoryImpl (conf);
    }

    /**
     * 1 package-level, 2 class-level or 3 system-level metadata.
     */
    public int getType ()
    {
        return _type;
    }

    public void setType (int type)
    {
        _type = type;
    }

    /**
     * The repository holding the metadata made by the wizard.
     */
    public JDOMetaDataRepository getRepository ()
    {
        return _repos;
    }

    public void addRepositoryListener (RepositoryListener listener)
    {
        _listeners.add (listener);
    }

    /**
     * The wizard's panes, in order.
     */
    protected MultiPane[] generatePanes (JDOConfiguration conf,
        ClassLoader loader)
    {
        return new MultiPane[]{ new TypeChooser (this), new ClassPane () };
    }

    /**
     * The component showing the panes, made on first use.
     */
    public MultiPaneComponent getMultiPaneComponent ()
    {
        if (_multi == null)
        {
            MultiPane[] panes = generatePanes (_conf, _loader);
            // The comparator sorts by array position, so the panes show in the order generatePanes
            // returns them. With TypeChooser at index 0 and ClassPane at 1, compare gives 0 - 1 =
            // -1 and TypeChooser comes first.
            final List order = Arrays.asList (panes);
            _multi = new MultiPaneComponent (new Comparator ()
            {
                public int compare (Object o1, Object o2)
                {
                    return order.indexOf (o1) - order.indexOf (o2);
                }
            }, panes);
        }
        return _multi;
    }

    /**
     * Run the panes inside another component's wizard.
     */
    public void activateAsChild ()
    {
        getMultiPaneComponent ().activateAsChild ();
    }

    /**
     * Set the source file of each metadata by the wizard's type, below
     * <code>dir</code>: <code>package.jdo</code>,
     * <code>&lt;Class&gt;.jdo</code> or <code>META-INF/package.jdo</code>.
     *
     * @return the distinct files
     */
    public File[] assignFiles (ClassMetaData[] metas, File dir)
    {
        List files = new ArrayList ();
        // With type 1, three metadata objects all get dir/package.jdo, so the returned array has
        // length 1.
        for (int i = 0; i < metas.length; i++)
        {
            File file;
            // Type 2 names one file per class, from Strings.getClassName of the described type
            // plus ".jdo".
            if (_type == 2)
                file = new File (dir, Strings.getClassName
                    (metas[i].getDescribedType ()) + ".jdo");
            else if (_type == 3)
                file = new File (dir, "META-INF/package.jdo");
            else
                file = new File (dir, "package.jdo");
            metas[i].setSourceFile (file);
            // File.equals compares abstract path names, so classes sharing a file add it once;
            // files keep the order in which they first appear.
            if (!files.contains (file))
                files.add (file);
        }
        return (File[]) files.toArray (new File[files.size ()]);
    }

    /**
     * Add default metadata for the named class.
     *
     * @return false if the class cannot be loaded
     */
    boolean addClass (String name)
    {
        Class cls;
        try
        {
            // Passing false means the class's static initializers do not run. Any Throwable,
            // including linkage errors, makes the method report false.
            cls = Class.forName (name, false, _loader);
        }
        catch (Throwable t)
        {
            return false;
        }
        ClassMetaData meta = _repos.getGenerator ().generateMetaData (cls);
        FieldMetaData[] fmds = meta.getDeclaredFields ();
        // Fields the generator typed as TYPE_OBJECT are switched to TYPE_FCO before the metadata
        // enters the repository, so the repository and listeners see only the changed code.
        for (int i = 0; i < fmds.length; i++)
            if (fmds[i].getDeclaredTypeCode () == JDOTypes.TYPE_OBJECT)
                fmds[i].setDeclaredTypeCode (JDOTypes.TYPE_FCO);
        _repos.addMetaData (meta);
        // A second add under the same name would replace the map entry; ClassPane never sends a
        // name already in its list.
        _metas.put (name, meta);
        for (Iterator itr = _listeners.iterator (); itr.hasNext ();)
            ((RepositoryListener) itr.next ()).metaAdded (meta);
        return true;
    }

    void removeClass (String name)
    {
        ClassMetaData meta = (ClassMetaData) _metas.remove (name);
        // If the name was never added, or the repository reports it did not hold the metadata, no
        // listener hears of a removal.
        if (meta == null || !_repos.removeMetaData (meta))
            return;
        for (Iterator itr = _listeners.iterator (); itr.hasNext ();)
            ((RepositoryListener) itr.next ()).metaRemoved (meta);
    }

    /**
     * Listener for the metadata the wizard adds and removes.
     */
    public static interface RepositoryListener
    {
        public void metaAdded (ClassMetaData meta);

        public void metaRemoved (ClassMetaData meta);
    }

    /**
     * Pane listing the classes to describe; valid once it has one.
     */
    private class ClassPane
        implements MultiPane, ActionListener
    {
        private final ValidationAdapter _validation = new ValidationAdapter ();
        private final DefaultListModel _classes = new DefaultListModel ();
        private JPanel _panel;
        private JTextField _name;
        private JList _list;
        private JLabel _status;
        private JButton _add;
        private JButton _remove;

        public JComponent getComponent ()
        {
            // Built once; activate calls this on every activation, and later calls return the same
            // panel.
            if (_panel != null)
                return _panel;
            _panel = new JPanel (new GridBagLayout ());
            _panel.setName (_loc.get ("classes-name"));
            GridBagConstraints gbc = new GridBagConstraints ();
            // Row 0 spans both columns with the description. Row 1 has a name field that takes the
            // extra width, plus Add. Row 2 has the list, which grows both ways, with Remove
            // anchored to its top. Row 3 holds the status line.
            gbc.insets = new Insets (5, 10, 5, 10);
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridwidth = 2;
            _panel.add (new JLabel (_loc.get ("classes-desc")), gbc);

            gbc.gridy = 1;
            gbc.gridwidth = 1;
            gbc.weightx = 1;
            _name = new JTextField (30);
            _name.addActionListener (this);
            _panel.add (_name, gbc);
            gbc.weightx = 0;
            _add = new JButton (IdeConstants.ADD);
            _add.addActionListener (this);
            _panel.add (_add, gbc);

            gbc.gridy = 2;
            gbc.weightx = gbc.weighty = 1;
            gbc.fill = GridBagConstraints.BOTH;
            _list = new JList (_classes);
            _list.setVisibleRowCount (6);
            _panel.add (new JScrollPane (_list), gbc);
            gbc.weightx = gbc.weighty = 0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.NORTH;
            _remove = new JButton (IdeConstants.REMOVE);
            _remove.addActionListener (this);
            _panel.add (_remove, gbc);

            gbc.gridy = 3;
            gbc.gridwidth = 2;
            // A single space keeps the status row's height, so the layout does not jump when a
            // message appears.
            _status = new JLabel (" ");
            _panel.add (_status, gbc);
            return _panel;
        }

        public void actionPerformed (ActionEvent ae)
        {
            // Any other source is the Add button or Enter in the name field, both of which take
            // the add path.
            if (ae.getSource () == _remove)
            {
                // The selected values are gathered before the loop, so removing them from the
                // model inside it does not skip entries.
                Object[] sel = _list.getSelectedValues ();
                for (int i = 0; i < sel.length; i++)
                {
                    _classes.removeElement (sel[i]);
                    removeClass ((String) sel[i]);
                }
            }
            else
            {
                String name = _name.getText ().trim ();
                // Blank or already listed names return early, with no status message and no
                // validation event.
                if (name.length () == 0 || _classes.contains (name))
                    return;
                // On a failed load the typed text stays in the field so it can be corrected.
                if (!addClass (name))
                {
                    _status.setText (_loc.get ("classes-bad", name));
                    return;
                }
                _classes.addElement (name);
                _name.setText ("");
                _status.setText (" ");
            }
            // After each add or remove, the pane reports valid exactly when at least one class is
            // listed.
            _validation.fireValidationEvent (!_classes.isEmpty (), this);
        }

        public void activate (Map values)
        {
            // The component is made first so the class model and status label exist before the
            // first validation event.
            getComponent ();
            _validation.fireValidationEvent (!_classes.isEmpty (), this);
        }

        public Map passivate ()
        {
            // The pane passes no values on to the next pane.
            return Collections.EMPTY_MAP;
        }

        public void addValidationListener (ValidationListener listener)
        {
            _validation.addValidationListener (listener);
        }

        public void removeValidationListener (ValidationListener listener)
        {
            _validation.removeValidationListener (listener);
        }
    }
}
