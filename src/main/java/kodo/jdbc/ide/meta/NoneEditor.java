/*
 * Offers a mapping choice that means no mapping at all. Its type is a fixed sentinel string, its
 * label and description come from the package's localized resources, and each new component is an
 * empty panel that ignores input and writes no values.
 */
package kodo.jdbc.ide.meta;

import javax.swing.JComponent;
import javax.swing.JPanel;

import serp.util.Localizer;

/**
 * Editor for specifying there is no mapping for a class or field.
 */
public class NoneEditor
    implements TypeEditor
{
    private static final Localizer _loc = Localizer.forPackage 
        (NoneEditor.class);

    /**
     * Sentinel type identifier that stands for the absence of a mapping.
     */
    public static final String NONE_TYPE = "$NONE$";

    public String getMappingType ()
    {
        return NONE_TYPE;
    }

    public String getLabel ()
    {
        return _loc.get ("none-label");
    }

    public String getTypeDescription ()
    {
        return _loc.get ("none-desc");
    }

    public MappingValueComponent newComponent ()
    {
        // Returns a fresh inner component on each call, and each one lazily creates its own panel.
        return new NoneComponent ();
    }

    protected class NoneComponent
        implements MappingValueComponent
    {
        private JPanel _panel;

        public String getMappingType ()
        {
            return NoneEditor.this.getMappingType ();
        }

        public JComponent getComponent ()
        {
            if (_panel != null)
                return _panel;

            _panel = new JPanel ();
            return _panel;
        }

        public void doValidation ()
        {}

        public void fromValues (MappingValue[] values)
        {}

        public MappingValue[] toValues ()
        {
            // The shared NULL instance matters here, because MappingValue.toMappingInfo checks for
            // this exact array and returns null for it.
            return MappingValue.NULL;
        }
    }
}
