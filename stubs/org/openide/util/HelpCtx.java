// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.util;

/**
 * A help context.
 */
public final class HelpCtx
{
    public static final HelpCtx DEFAULT_HELP = new HelpCtx ();
}
