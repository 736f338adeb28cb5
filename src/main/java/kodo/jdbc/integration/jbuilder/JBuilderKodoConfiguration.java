/*
 * A property group that JBuilder asks for a property page factory for each topic. JDO file nodes,
 * mapping file nodes and the Kodo property topic each get their own factory. Any other topic gets
 * null. initializeProperties only writes a debug line.
 */
package kodo.jdbc.integration.jbuilder;

import com.borland.primetime.properties.PropertyGroup;
import com.borland.primetime.properties.PropertyPageFactory;

public class JBuilderKodoConfiguration implements PropertyGroup {

    ////////////////////////////////////////
    // PropertyGroup implementation.
    ////////////////////////////////////////

    protected boolean needsConfiguration() {
        return false;
    }

    public void initializeProperties() {
        JBLog.debug(10, "JBuilderKodoConfiguration.initializeProperties");
    }

    public PropertyPageFactory getPageFactory(Object topic) {
        // Returning early on null also keeps the final equals check from being called on a null
        // topic.
        if (topic == null)
            return null;

        PropertyPageFactory factory = null;
        // The checks run in order: node types first, then equality with the Kodo topic.
        if (topic instanceof JDOFileNode) {
            factory = new JDOFilePageFactory((JDOFileNode) topic);
        } else if (topic instanceof MappingFileNode) {
            factory = new MappingFilePageFactory((MappingFileNode) topic);
        } else if (topic.equals(KodoTools.KODO_PROPERTY_TOPIC)) {
            factory = new ConfigurationPageFactory();
        }
        return factory;
    }
}
