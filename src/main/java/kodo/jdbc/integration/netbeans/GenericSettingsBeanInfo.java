/*
 * BeanInfo for one settings group, describing the configuration properties whose "propertyType"
 * matches the group and whose expert flag matches this info. It finds its bean class by naming
 * convention. It builds the property descriptors once from the mutable configuration and rebinds
 * each one to that bean class.
 */
package kodo.jdbc.integration.netbeans;

import com.belridex.conf.Configuration;
import com.belridex.conf.Value;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.Collection;
import java.util.LinkedList;

import org.openide.util.Utilities;

import serp.util.Localizer;

public abstract class GenericSettingsBeanInfo
    extends SimpleBeanInfo {

    private static Localizer _loc = Localizer.forPackage
        (GenericSettingsBeanInfo.class);

    public static final String EDITOR_CLASS_PREFIX = "kodo.jdbc.integration" +
            ".netbeans.GenericSettingsEditor$";

    private static final String PROP_CAN_EDIT_AS_TEXT = "canEditAsText";

    private Class _bean;
    private String _prop;
    private boolean _expert;
    private PropertyDescriptor[] _pds;

    /**
     * The bean class name is this class's name minus "BeanInfo", e.g. FooSettingsBeanInfo gives
     * FooSettings. If that class cannot be loaded, it reports the error and falls back to
     * GenericSettings.
     */
    protected GenericSettingsBeanInfo (String prop, boolean expert) {
        super ();
        _prop = prop;
        _expert = expert;
        String name = getClass ().getName ();
        name = name.substring (0, name.length () - "BeanInfo".length ());
        try {
            _bean = Class.forName (name, true, getClass ().getClassLoader ());
        }
        catch (Exception e) {
            KodoSettings.error ().notify (65536, e);
            _bean = GenericSettings.class;
        }
    }

    public Class getBeanClass () {
        return _bean;
    }

    /**
     * Built on the first call and cached after that. Values and descriptors are walked as parallel
     * arrays by index, on the assumption that they have the same length and order.
     */
    public PropertyDescriptor[] getPropertyDescriptors () {
        if (_pds == null) {
            Collection pds = new LinkedList ();
            Configuration conf = KodoSettings.getMutableConfiguration ();
            Value[] vals = conf.getValues ();
            PropertyDescriptor[] descs = conf.getPropertyDescriptors ();

            for (int i = 0; i < vals.length; i++)
                if (_expert == descs[i].isExpert () && _prop.equals
                    (descs[i].getValue ("propertyType")))
                    pds.add (convertDescriptor (descs[i]));

            _pds = (PropertyDescriptor[]) pds.toArray 
                (new PropertyDescriptor[pds.size ()]);
        }

        return _pds;
    }

    /**
     * The new descriptor needs the bean class to declare accessors for the property name; if it
     * doesn't, the failure is rethrown as a RuntimeException carrying only the message text. The
     * expert flag is cleared because groups are already split by expertness, and each split has
     * its own bean.
     */
    private PropertyDescriptor convertDescriptor (PropertyDescriptor pd) {
        PropertyDescriptor copy;
        try {
            copy = new PropertyDescriptor (pd.getName (), getBeanClass ());
        }
        catch (Exception e) {
            throw new RuntimeException (e.toString ());
        }

        copy.setDisplayName (pd.getDisplayName ());
        copy.setShortDescription (pd.getShortDescription ());
        copy.setExpert (false);
        copy.setHidden (pd.isHidden ());
        copy.setPreferred (pd.isPreferred ());
        copy.setValue ("propertyType", pd.getValue ("propertyType"));

        // if property has allowed values and is a string, carry the
        // allowed values over to the copy
        try {
            // Allowed values are copied only for String-typed properties; any failure here is
            // printed and the copy is still returned.
            if (copy.getPropertyType ().equals (String.class)
                && pd.getValue ("allowedValues") != null)
                copy.setValue ("allowedValues", 
                    pd.getValue ("allowedValues"));
        }
        catch (Throwable t) {
            t.printStackTrace (System.out);
        }

        return copy;
    }

    public Image getIcon (int type) {
        String res = _loc.get ("options-icon-32");
        // Both 16x16 icon kinds use the small resource; any other type gets the 32-pixel one.
        if (type == BeanInfo.ICON_COLOR_16x16 ||
            type == BeanInfo.ICON_MONO_16x16)
            res = _loc.get ("options-icon-16");
        return Utilities.loadImage (res);
    }
}
