/*
 * Loads a mapping file into a repository, lists one editor panel per class mapping in a combo box,
 * and shows the selected panel's component in a scrolling area. readProperties parses the file and
 * builds the whole page through initProperties. It must run before writeProperties, which depends
 * on the _box and _repos that it fills. writeProperties pushes every panel's edits back into its
 * mapping info and then serializes the shared repository. Selection changes reach checkBox through
 * the item listener, which swaps the editor contents.
 */
package kodo.jdbc.integration.jbuilder;

import com.borland.primetime.help.HelpTopic;
import com.borland.primetime.node.FileNode;
import com.borland.primetime.properties.PropertyPage;
import com.belridex.ide.ui.ExceptionPanel;
import com.belridex.ide.util.Dirty;
import com.belridex.ide.util.DirtyListener;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import kodo.jdbc.integration.MappingInfoPanel;
import kodo.jdbc.meta.ClassMappingInfo;
import kodo.jdbc.meta.MappingInfoRepository;
import kodo.jdbc.meta.XMLMappingInfoParser;
import kodo.jdbc.meta.XMLMappingInfoSerializer;

import serp.util.Localizer;

public class MappingFilePropertyPage
    extends PropertyPage
    implements ItemListener, DirtyListener
{

    private static final Localizer _loc = Localizer.forPackage
        (MappingFilePropertyPage.class);

    /**
     * Holds MappingInfoPanel items, one per class mapping; writeProperties iterates all of them,
     * not only the selected one.
     */
    private JComboBox _box;
    /**
     * One-cell grid, so the single component added by checkBox fills the whole scroll viewport.
     */
    private JPanel _editor;
    /**
     * Repository parsed in initProperties and serialized again by writeProperties; the panels edit
     * its mapping infos.
     */
    private MappingInfoRepository _repos;
    private final MappingFilePageFactory factory;

    public MappingFilePropertyPage (MappingFilePageFactory factory) {
        super (new GridBagLayout());
        this.factory = factory;
    }

    
    private void initProperties () {
        XMLMappingInfoParser parser = new XMLMappingInfoParser
            (ConfigurationPage.getConfiguration());

        // A parse failure shows an error dialog but does not stop the page: it continues with
        // whatever repository the parser holds, so the page may show only some mappings or none.
        try {
            parser.parse (((FileNode)factory.getMappingFileNode())
                .getUrl().getFileObject());
        }
        catch (Exception e) {
            ExceptionPanel.showErrorDialog (null,
                _loc.get ("mapping-prop-errorread"), e);
        }
        _repos = parser.getRepository ();

        // Row 0 holds the combo box, stretched horizontally with no vertical weight; row 1 holds
        // the scroll pane, which gets all extra space in both directions.
        GridBagConstraints gbc = new GridBagConstraints ();
        gbc.insets = new Insets (5, 10, 5, 10);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridheight = 1;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        _box = new JComboBox (new DefaultComboBoxModel ());
        _box.setBorder (BorderFactory.createTitledBorder
            (_loc.get ("mapping-prop-choose")));
        _box.setEditable (false);
        add (_box, gbc);
        gbc.gridy++;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridheight = 4;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridheight = GridBagConstraints.REMAINDER;
        _editor = new JPanel (new GridLayout (1, 1));
        _editor.setBorder (null);
        JScrollPane scroll = new JScrollPane (_editor,
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, 
            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // A fixed preferred size keeps the page usable regardless of how large the selected
        // panel's component is.
        scroll.setPreferredSize (new Dimension (500, 350));
        add (scroll, gbc);
        // Items are added before the listener is registered, so filling the box does not call
        // checkBox for each addition. The explicit checkBox call then shows the first item, which
        // the default model selects automatically when it is added.
        initializeValues ();
        _box.addItemListener (this);
        checkBox ();
    }

    private void initializeValues () {
        ClassMappingInfo[] infos = _repos.getMappingInfos ();    
        // A single class loader is shared by every panel built in this pass.
        JBClassLoader loader = new JBClassLoader ();
        for (int i = 0; i < infos.length; i++)
        {
            MappingInfoPanel panel = new MappingInfoPanel (infos[i], loader);
            _box.addItem (panel);
            panel.addDirtyListener (this);
        }
    }
    
    public void readProperties()
    {
        initProperties ();
    }
    
    /**
     * Calls setValues on every panel so edits made in panels the user has since switched away from
     * are kept. Any exception, whether from a panel or the serializer, ends in one error dialog
     * and skips the remaining steps.
     */
    public void writeProperties()
    {
        try
        {
            for (int i = 0; i < _box.getItemCount (); i++)
                ((MappingInfoPanel) _box.getItemAt (i)).setValues ();
            XMLMappingInfoSerializer ser = new XMLMappingInfoSerializer
                (ConfigurationPage.getConfiguration ()); 
            ser.setRepository(_repos);
            ser.serialize ();
        }
        catch (Exception e)
        {
            ExceptionPanel.showErrorDialog (null,
                _loc.get ("mapping-prop-errorsave"), e);
        } 
    }
    
    /**
     * An empty box yields a null selection and leaves the editor as it was. revalidate and repaint
     * are needed because the component tree changes after layout.
     */
    private void checkBox ()
    {
        MappingInfoPanel info = (MappingInfoPanel) _box.getSelectedItem ();
        if (info != null)
        {
            JComponent c = info.getComponent ();
            _editor.removeAll ();
            _editor.add (c);
            _editor.revalidate ();
            _editor.repaint ();
        }
    }

    public HelpTopic getHelpTopic ()
    {
        return KodoTools.getHelpTopic ("jbuilder_metadata");
    }

    public boolean isPageValid ()
    {
        if (! super.isPageValid ())
            return false;
        return true;
    }

    /**
     * Swing fires this for both the deselected and the selected item; because checkBox reads the
     * current selection, the second call just repeats the same swap.
     */
    public void itemStateChanged (ItemEvent ie) {
        checkBox ();
    }

    public void dirtyChanged (final Dirty dirty) {
    }
}
