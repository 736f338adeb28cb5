package kodo.jdbc.ide.meta;

import com.belridex.ide.util.Validator;

import javax.swing.JComponent;

/**
 * Implementations of this interface are responsible for producing components
 * that edit {@link MappingValue}s.
 */
public interface MappingValueComponent
    extends Validator
{
    /**
     * Return the mapping type this component produces.
     */
    public String getMappingType ();

    /**
     * Return the component for editing the given values.
     */
    public JComponent getComponent ();

    /**
     * Return mapping values represented by the component.
     */
    public MappingValue[] toValues ();

    /**
     * Set the values editable by this component to the given
     * array.
     */
    public void fromValues (MappingValue[] values);
}
