// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.loaders;

import java.io.IOException;
import java.util.Set;

import org.openide.WizardDescriptor;

/**
 * The wizard that makes new files from a template.
 */
public class TemplateWizard
    extends WizardDescriptor
{
    private DataFolder _target;

    public void setTargetFolder (DataFolder folder)
    {
        _target = folder;
    }

    public DataFolder getTargetFolder ()
        throws IOException
    {
        if (_target == null)
            throw new IOException ("No target folder");
        return _target;
    }

    /**
     * The panels of a template and the making of its files.
     */
    public static interface Iterator
        extends WizardDescriptor.Iterator
    {
        public Set instantiate (TemplateWizard wiz)
            throws IOException;

        public void initialize (TemplateWizard wiz);

        public void uninitialize (TemplateWizard wiz);
    }
}
