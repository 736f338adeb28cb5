/*
 * Shows a metadata file in the IDE as a leaf node whose icon base and short description come from
 * localized resources.
 */
package kodo.jdbc.integration.netbeans;

import org.openide.loaders.DataNode;
import org.openide.nodes.Children;

import serp.util.Localizer;

/**
 * Node.
 *
 */
public class JDODataNode extends DataNode {
	private static Localizer _loc = Localizer.forPackage(JDODataNode.class);
	private static final String DESC =
		_loc.get("node-short-desc");
	private static final String ICON_BASE =
		_loc.get("node-icon-base");

	public JDODataNode(JDODataObject obj) {
		this(obj, Children.LEAF);
	}

	public JDODataNode(JDODataObject obj, Children ch) {
		super(obj, ch);
		setIconBase(ICON_BASE);
		setShortDescription(DESC);
	}

	protected JDODataObject getJDODataObject() {
		return (JDODataObject) getDataObject();
	}
}
