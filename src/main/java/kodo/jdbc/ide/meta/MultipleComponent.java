/*
 * Combines several mapping value editors into one editor that stacks their panels vertically,
 * gives every child the same incoming values and joins their output. The panel is built once, on
 * the first getComponent call, and that call is also when each child is registered with the shared
 * dirty tracker. Child dirty state is therefore only followed after the panel exists.
 */
package kodo.jdbc.ide.meta;

import com.belridex.ide.util.Dirty;
import com.belridex.ide.util.DirtyAdapter;
import com.belridex.ide.util.DirtyListener;

import java.util.Collection;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A wrapper component for the given array of other components.
 */
public class MultipleComponent
    implements MappingValueComponent, Dirty
{
    private MappingValueComponent[] _components;
    private String _type;
    private JPanel _panel;
    private DirtyAdapter _dirty;

    public MultipleComponent (MappingValueComponent[] components)
    {
        this (null, components);
    }

    public MultipleComponent (String mappingType,
        MappingValueComponent[] components)
    {
        _type = mappingType;
        _components = components;
        _dirty = new DirtyAdapter (this);
    }

    public boolean isDirty ()
    {
        return _dirty.isDirty ();
    }

    public void addDirtyListener (DirtyListener listener)
    {
        _dirty.addDirtyListener (listener);
    }

    public void removeDirtyListener (DirtyListener listener)
    {
        _dirty.removeDirtyListener (listener);
    }

    /**
     * Replacing the children after getComponent has run keeps the cached panel and the dirty
     * registrations made from the old array.
     */
    public void setComponents (MappingValueComponent[] components)
    {
        _components = components;
    }

    public String getMappingType ()
    {
        // Only the two-argument constructor sets a type, so with the one-argument form this always
        // throws.
        if (_type == null)
            throw new IllegalStateException ("MappingType = null");
        return _type;
    }

    public JComponent getComponent ()
    {
        if (_panel != null)
            return _panel;

        _panel = new JPanel ();
        _panel.setLayout (new BoxLayout (_panel, BoxLayout.Y_AXIS));
        for (int i = 0; i < _components.length; i++)
        {
            _panel.add (_components[i].getComponent ());
            _dirty.manage (_components[i]);
            // A 6-pixel strut goes only between children, so three children get two struts and
            // none follows the last.
            if (i < _components.length - 1)
                _panel.add (Box.createVerticalStrut (6));
        }
        return _panel;
    }

    public void doValidation ()
    {
        for (int i = 0; i < _components.length; i++)
            _components[i].doValidation ();
    }

    public void fromValues (MappingValue[] values)
    {
        // The full array goes to every child without being split, and each child decides which
        // keys it reads.
        for (int i = 0; i < _components.length; i++)
            _components[i].fromValues (values);
    }

    public MappingValue[] toValues ()
    {
        Collection values = new LinkedList ();
        // Values are appended in child order, so a child returning the empty NULL array adds
        // nothing, and two children yielding the same key both appear in the result.
        for (int i = 0; i < _components.length; i++)
        {
            MappingValue[] vals = _components[i].toValues ();
            for (int j = 0; j < vals.length; j++) 
                values.add (vals[j]);
        }

        return (MappingValue[]) values.toArray (new MappingValue[values.size ()]);
    }
}
