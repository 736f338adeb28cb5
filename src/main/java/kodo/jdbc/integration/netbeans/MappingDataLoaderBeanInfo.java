/*
 * Gives the mapping loader's bean a small or large icon from localized resource paths. It also
 * adds the bean info of the loader's superclass, so the inherited loader properties appear with
 * this bean.
 */
package kodo.jdbc.integration.netbeans;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.SimpleBeanInfo;

import org.openide.ErrorManager;
import org.openide.util.Utilities;

import serp.util.Localizer;

/** BeanInfo for this object
 */
public class MappingDataLoaderBeanInfo extends SimpleBeanInfo {

    private static Localizer _loc = Localizer.forPackage(
        MappingDataLoaderBeanInfo.class);

    public MappingDataLoaderBeanInfo() {
    }

    public  BeanInfo[] getAdditionalBeanInfo () {
        // If introspection fails, the error is reported to the IDE's ErrorManager and null is
        // returned, so no additional info is supplied.
        try {
            return new BeanInfo[] {
                Introspector.getBeanInfo(MappingDataLoader.class.
                    getSuperclass())};
        } catch (IntrospectionException ie) {
            ErrorManager.getDefault().notify(ie);
            return null;
        }
    }

    public Image getIcon(int type) {
        String res;
        if (type == BeanInfo.ICON_COLOR_16x16 ||
            type == BeanInfo.ICON_MONO_16x16) {
            res = _loc.get("mappingloader-icon-16");
        }
        else {
            res = _loc.get("mappingloader-icon-32");
        }
        return Utilities.loadImage(res);
    }

}
