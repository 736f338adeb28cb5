// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.windows;

import java.awt.Image;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.accessibility.AccessibleContext;
import javax.swing.JComponent;

import org.openide.TopManager;

/**
 * A component of the window system, docked in a mode of a workspace.
 */
public class TopComponent
    extends JComponent
    implements Externalizable
{
    public static final int CLOSE_EACH = 0;
    public static final int CLOSE_LAST = 1;

    private int _closeOperation = CLOSE_LAST;
    private Image _icon;
    private Workspace _ws;

    public void setCloseOperation (int op)
    {
        _closeOperation = op;
    }

    public AccessibleContext getAccessibleContext ()
    {
        if (accessibleContext == null)
            accessibleContext = new AccessibleJComponent ()
            {
            };
        return accessibleContext;
    }

    public void setIcon (Image icon)
    {
        _icon = icon;
    }

    public void open ()
    {
        open (null);
    }

    /**
     * Open in the workspace (the current one if null), docked in its
     * "editor" mode unless already in a mode.
     */
    public void open (Workspace ws)
    {
        if (ws == null)
            ws = TopManager.getDefault ().getWindowManager ().
                getCurrentWorkspace ();
        if (_ws != null)
            return;
        if (ws.findMode (this) == null)
            ws.createMode ("editor", "editor", null).dockInto (this);
        _ws = ws;
        componentOpened ();
    }

    public boolean isOpened ()
    {
        return _ws != null;
    }

    /**
     * Close if canClose allows.
     */
    public boolean close ()
    {
        if (_ws == null)
            return true;
        if (!canClose (_ws, true))
            return false;
        Mode mode = _ws.findMode (this);
        if (mode != null)
            mode.remove (this);
        _ws = null;
        componentClosed ();
        return true;
    }

    public boolean canClose (Workspace ws, boolean last)
    {
        return true;
    }

    protected void componentOpened ()
    {
    }

    protected void componentClosed ()
    {
    }

    public void writeExternal (ObjectOutput out)
        throws IOException
    {
        out.writeObject (getName ());
    }

    public void readExternal (ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        setName ((String) in.readObject ());
    }
}
