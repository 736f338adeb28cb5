// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.filesystems;

import java.util.EventListener;

/**
 * Listener to file changes (type only).
 */
public interface FileChangeListener
    extends EventListener
{
}
