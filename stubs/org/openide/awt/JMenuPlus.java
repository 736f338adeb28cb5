// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.awt;

import javax.swing.JMenu;

/**
 * The IDE's menu.
 */
public class JMenuPlus
    extends JMenu
{
}
