/*
 * Shows a MappingDataObject in the IDE as a node, a leaf by default, with its icon base and short
 * description read once from localized resources when the class loads.
 */
package kodo.jdbc.integration.netbeans;

import org.openide.loaders.DataNode;
import org.openide.nodes.Children;

import serp.util.Localizer;

public class MappingDataNode extends DataNode {

    private static Localizer _loc = Localizer.forPackage(MappingDataNode.class);

    private static final String DESC = _loc.get("mappingnode-short-desc");
    private static final String ICON_BASE = _loc.get("mappingnode-icon-base");

    public MappingDataNode(MappingDataObject obj) {
        this(obj, Children.LEAF);
    }

    public MappingDataNode(MappingDataObject obj, Children ch) {
        super(obj, ch);
        setIconBase(ICON_BASE);
        setShortDescription(DESC);
    }

    /**
     * The cast holds because both constructors accept only a MappingDataObject.
     */
    protected MappingDataObject getMappingDataObject() {
        return (MappingDataObject) getDataObject();
    }
}
