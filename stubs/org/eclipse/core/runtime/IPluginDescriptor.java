// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.core.runtime), which no served artifact carries: only what the plug-in calls.
package org.eclipse.core.runtime;

/**
 * The descriptor the runtime hands to a plug-in's constructor.
 */
public interface IPluginDescriptor
{
    public String getUniqueIdentifier ();
}
