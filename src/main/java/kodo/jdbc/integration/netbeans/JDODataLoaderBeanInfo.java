/*
 * Describes the loader bean, adding its superclass's bean info and choosing icons by requested
 * size.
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

/**
 * Bean info for data loaders.
 */
public class JDODataLoaderBeanInfo extends SimpleBeanInfo {
	static private Localizer _loc =
		Localizer.forPackage(JDODataLoaderBeanInfo.class);

	/**
	 * Returns the bean info of the loader's superclass.
	 */
	public BeanInfo[] getAdditionalBeanInfo() {
		try {
			return new BeanInfo[]{
				Introspector.getBeanInfo(JDODataLoader.class.getSuperclass())
			};
		} catch (IntrospectionException ie) {
			// The failure is reported through the IDE's error manager, and null means no extra
			// bean info is supplied.
			ErrorManager.getDefault().notify(ie);
			return null;
		}
	}

	public Image getIcon(int type) {
		final String res;
		switch (type) {
			// Both 16x16 types share the small icon, and any other type falls through to the 32x32
			// resource.
			case java.beans.BeanInfo.ICON_COLOR_16x16:
			case java.beans.BeanInfo.ICON_MONO_16x16:
				res = _loc.get("loader-icon-16");
				break;
			default:
				res = _loc.get("loader-icon-32");
				break;
		}
		return Utilities.loadImage(res);
	}
}
