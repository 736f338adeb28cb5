/*
 * Gives JBuilder a new ConfigurationPage each time a page is requested, with its title, tooltip
 * and icon taken from localized resources. Every page reads and writes the same static global
 * property map, so pages differ only in their own UI state.
 */
package kodo.jdbc.integration.jbuilder;

import com.borland.primetime.properties.PropertyPage;
import com.borland.primetime.properties.PropertyPageFactory;

import serp.util.Localizer;

/**
 * Creates configuration pages for JBuilder's IDE.
 */
public class ConfigurationPageFactory
    extends PropertyPageFactory
{
    private static final Localizer _loc = Localizer.forPackage
        (ConfigurationPageFactory.class);

    public ConfigurationPageFactory()
    {
        super(_loc.get("config-factory-title", "3.0.0"), 
            _loc.get("config-factory-tooltip", "3.0.0"), 
            KodoTools.KODO_CONFIGURE_GLOBAL_ICON);
    }

    public PropertyPage createPropertyPage()
    {
        JBLog.debug(10, "ConfigurationPageFactory.createPropertyPage");
        return new ConfigurationPage();
    }
}
