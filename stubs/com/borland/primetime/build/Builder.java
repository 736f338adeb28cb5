// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.primetime.build;

import com.borland.primetime.node.Node;
import com.borland.primetime.node.Project;

/**
 * Adds build tasks for the nodes it makes.
 */
public abstract class Builder
{
    public abstract String[] getBuildExtensions (Project project);

    public boolean isMakeable (Node node)
    {
        return false;
    }

    public abstract void updateBuildProcess (BuildProcess process, Node node);

    public void endUpdateBuildProcess (BuildProcess process)
    {
    }
}
