/*
 * Supplies the Kodo property page for one MappingFileNode. The title is localized, and the tooltip
 * includes the node's display name. Each createPropertyPage call builds a new
 * MappingFilePropertyPage with this factory, which exposes the node through getMappingFileNode.
 */
package kodo.jdbc.integration.jbuilder;

import com.borland.primetime.node.FileNode;
import com.borland.primetime.properties.PropertyPage;
import com.borland.primetime.properties.PropertyPageFactory;

import serp.util.Localizer;

public class MappingFilePageFactory
    extends PropertyPageFactory {

    static Class mappingFilePageFactoryClass;

    /**
     * kodo.jdbc.integration.jbuilder resource localizer.
     */
    private static Localizer _loc = Localizer.forPackage
        ((mappingFilePageFactoryClass == null) ? (mappingFilePageFactoryClass =
            classForName("kodo.jdbc.integration.jbuilder.MappingFilePageFactory"))
            : mappingFilePageFactoryClass);

    private MappingFileNode _file;

    public MappingFilePageFactory(MappingFileNode file) {
        super(_loc.get("mapping-factory-title"), _loc.get
            ("mapping-factory-tooltip", ((FileNode) file).getDisplayName()),
            KodoTools.KODO_CONFIGURE_JDO_ICON);

        _file = file;
    }

    public int getDisplaySequence() {
        // Fixed sequence value reported for ordering this page among property pages.
        return 2;
    }

    protected MappingFileNode getMappingFileNode() {
        return _file;
    }

    public PropertyPage createPropertyPage() {
        // A new page is built on every call; only the factory and its node are shared.
        return new MappingFilePropertyPage(this);
    }

    /**
     * Behaves like {@link Class#forName} but converts checked
     * exceptions to unchecked ones.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            // Only the message is carried over; the original exception is not kept as a cause.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
