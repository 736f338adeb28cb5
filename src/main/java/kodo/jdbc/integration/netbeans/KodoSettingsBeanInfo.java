/*
 * Describes the KodoSettings options bean to the JavaBeans and NetBeans property machinery. It
 * exposes one LogLevel property, built once and cached in a static array, whose allowed values
 * come from InputOutputLogImpl. It picks a 16- or 32-pixel icon by looking up localized resource
 * paths.
 */
package kodo.jdbc.integration.netbeans;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import org.openide.util.Utilities;

import serp.util.Localizer;

/*
 * JavaBeans BeanInfo class for SystemOption property customization
 *
 */
public class KodoSettingsBeanInfo extends SimpleBeanInfo {

    private static Localizer _loc = Localizer.forPackage (
            KodoSettingsBeanInfo.class);

    public static final String SEP = "-";
    /**
     * PREFIX is "options-"; getIcon appends it to "icon-32" or "icon-16" to form the resource
     * keys.
     */
    public static final String PREFIX = "options" + SEP;
    public static final String EDITOR_CLASS_PREFIX =
        "kodo.jdbc.integration.netbeans.KodoSettingsEditor" + "$";
    private static final String PROP_CAN_EDIT_AS_TEXT = "canEditAsText";

    /**
     * Built lazily by getPropertyDescriptors and shared by every instance of this BeanInfo.
     */
    private static PropertyDescriptor[] _pds = null;

    /**
     * Constructor.
     */
    public KodoSettingsBeanInfo () {
        super ();
    }

    protected Class getBeanClass () {
        return KodoSettings.class;
    }

    public Image getIcon (int type) {
        String res = _loc.get (PREFIX + "icon-32");

        // Only the two 16x16 icon kinds switch to the small icon; any other type keeps the
        // 32-pixel key.
        if (type == BeanInfo.ICON_COLOR_16x16 ||
            type == BeanInfo.ICON_MONO_16x16) {

            res = _loc.get (PREFIX + "icon-16");
        }

        return Utilities.loadImage (res);
    }

    /**
     * Get the property descriptors.
     *
     */
    public PropertyDescriptor[] getPropertyDescriptors () {
        if (_pds == null)
            _pds = new PropertyDescriptor[] {
                getDescriptor ()
            };

        return _pds;
    }

    private static PropertyDescriptor getDescriptor () {
        try {
            PropertyDescriptor pd = new PropertyDescriptor ("LogLevel",
                KodoSettings.class);
            pd.setDisplayName (_loc.get ("options-loglevel"));
            pd.setExpert (false);
            pd.setHidden (false);
            pd.setPreferred (true);
            // These are attribute values stored on the descriptor for the IDE property editor to
            // read, with the allowed values being the levels InputOutputLogImpl reports.
            pd.setValue ("propertyType", String.class);
            pd.setValue ("allowedValues", InputOutputLogImpl.getLogLevels ());
            return pd;
        } catch (IntrospectionException ie) {
            // If introspection of the LogLevel accessors fails, null is returned and becomes the
            // cached array's only element.
            return null;
        }
    }
}
