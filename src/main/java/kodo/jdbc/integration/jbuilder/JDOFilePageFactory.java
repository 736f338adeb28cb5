/*
 * Builds the metadata property page for one JDO file node, with its title and tooltip showing the
 * node's display name.
 */
package kodo.jdbc.integration.jbuilder;

import com.borland.primetime.node.FileNode;
import com.borland.primetime.properties.PropertyPage;
import com.borland.primetime.properties.PropertyPageFactory;

import serp.util.Localizer;

/**
 * Property page factory for a jdo file node.
 */
public class JDOFilePageFactory
    extends PropertyPageFactory
{
    private static Localizer _loc = Localizer.forPackage
        (JDOFilePageFactory.class);

    /**
     * The page gets this node back through getJDOFileNode.
     */
    private JDOFileNode javaFile;

    public JDOFilePageFactory (JDOFileNode javaFile)
    {
        super (_loc.get ("jdo-factory-title", ((FileNode) javaFile).getDisplayName ()), 
            _loc.get ("jdo-factory-tooltip", ((FileNode) javaFile).getDisplayName ()), 
            KodoTools.KODO_CONFIGURE_JDO_ICON);
            
        this.javaFile = javaFile;
    }

    public int getDisplaySequence ()
    {
        return 5;    
    }

    protected JDOFileNode getJDOFileNode ()
    {
        return this.javaFile;
    }

    public PropertyPage createPropertyPage()
    {
        return new JDOFilePropertyPage(this);
    }
}
