// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.options;

import java.util.ArrayList;
import java.util.List;

/**
 * An option page with sub-pages.
 */
public abstract class ContextSystemOption
    extends SystemOption
{
    private final List _options = new ArrayList ();

    public void addOption (SystemOption option)
    {
        _options.add (option);
    }

    public SystemOption[] getOptions ()
    {
        return (SystemOption[]) _options.toArray
            (new SystemOption[_options.size ()]);
    }
}
