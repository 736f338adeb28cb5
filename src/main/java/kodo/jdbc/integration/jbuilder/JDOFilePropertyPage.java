package kodo.jdbc.integration.jbuilder;

import com.borland.primetime.help.HelpTopic;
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
import javax.swing.ScrollPaneConstants;

import kodo.jdbc.ide.meta.ClassMetaDataPanel;
import kodo.meta.ClassMetaData;
import kodo.meta.JDOMetaDataRepository;
import kodo.meta.JDOMetaDataSerializer;

import serp.util.Localizer;

/**
 * Lists each class metadata of a given jdo file in a drop down and shows an
 * editor for the selected one in a scrollable panel.
 */
public class JDOFilePropertyPage
    extends PropertyPage
    implements ItemListener, DirtyListener
{
    private static final Localizer _loc = Localizer.forPackage
        (JDOFilePropertyPage.class);

    private final JDOFilePageFactory factory;

    private JComboBox _box;
    private JPanel _editor;

    // Hold on to the repository so that the edited values can be written
    // back to the file
    private JDOMetaDataRepository _repos;

    public JDOFilePropertyPage(JDOFilePageFactory factory)
    {
        super(new GridBagLayout());
        this.factory = factory;
    }

    private void initProperties()
    {
        JBClassLoader loader = new JBClassLoader();
        try
        {
            // On a parse failure the error is shown and _repos stays null, so no values
            // are loaded below.
            _repos = factory.getJDOFileNode().parse(loader);
        }
        catch (Exception e)
        {
            ExceptionPanel.showErrorDialog
                (null, _loc.get ("jdo-prop-errorread"), e);
        }

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 10, 5, 10);

        // Items will be added going down the same column
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridheight = 1;
        gbc.gridwidth = GridBagConstraints.REMAINDER;

        _box = new JComboBox(new DefaultComboBoxModel ());
        _box.setBorder(BorderFactory.createTitledBorder(_loc.get("jdo-prop-choose")));
        _box.setEditable(false);
        this.add(_box, gbc);

        gbc.gridy++;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridheight = 4;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        // Overrides the height of 4 set just above, so the scroll pane takes all remaining rows.
        gbc.gridheight = GridBagConstraints.REMAINDER;

        _editor = new JPanel(new GridLayout(1, 1));
        JScrollPane scroll = new JScrollPane (_editor,
            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scroll.setPreferredSize (new Dimension (500, 350));
        _editor.setBorder(null);

        // the editor of the selected metadata will get added to this panel
        this.add (scroll, gbc);

        // refresh all the values
        if (_repos != null)
            initializeValues ();
        // The listener is added only after the items, so filling the box triggers no events.
        // checkBox then shows the initially selected item itself.
        _box.addItemListener (this);
        checkBox ();
    }

    // adds an editor panel for every metadata in the repository
    private void initializeValues ()
    {
        ClassMetaData[] metas = _repos.getMetaDatas ();
        for (int i = 0; i < metas.length; i++)
        {
            ClassMetaDataPanel panel = new ClassMetaDataPanel (metas[i],
                metas[i].getDescribedType ().getClassLoader ());
            _box.addItem (panel);
            panel.addDirtyListener (this);
        }
    }

    public void readProperties()
    {
        initProperties();
    }

    public void writeProperties()
    {
        if (_repos == null)
            return;
        // set the values of the class objects from their editors
        try
        {
            // Every editor pushes its values into its metadata first, because the serializer
            // writes from _repos and not from the panels.
            for (int i = 0; i < _box.getItemCount (); i++)
            {
                ((ClassMetaDataPanel) _box.getItemAt (i)).setValues ();
            }

            // save them out
            JDOMetaDataSerializer ser = new JDOMetaDataSerializer
                (ConfigurationPage.getConfiguration ());
            ser.addMetaDatas (_repos);
            ser.serialize ();
        }
        catch (Exception e)
        {
            ExceptionPanel.showErrorDialog
                (null, _loc.get ("jdo-prop-errorsave"), e);
        }
    }

    private void checkBox()
    {
        ClassMetaDataPanel meta = (ClassMetaDataPanel)_box.getSelectedItem();
        // An empty box has no selection, and the editor area is then left unchanged.
        if (meta != null)
        {
            JComponent c = meta.getComponent();
            _editor.removeAll();
            _editor.add(c);
            _editor.revalidate();
            _editor.repaint();
        }
    }

    public HelpTopic getHelpTopic()
    {
        return KodoTools.getHelpTopic ("jbuilder_metadata");
    }

    public boolean isPageValid ()
    {
        if (!super.isPageValid ())
            return false;

        return true;
    }

    public void itemStateChanged(ItemEvent ie)
    {
        checkBox();
    }

    // we don't care when things change; we will check at save time
    public void dirtyChanged (Dirty dirty)
    {

    }
}
