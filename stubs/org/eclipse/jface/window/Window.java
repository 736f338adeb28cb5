// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.jface.window), which no served artifact carries: only what the plug-in calls.
package org.eclipse.jface.window;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * A top-level window; open blocks until it is closed.
 */
public class Window
{
    public static final int OK = 0;
    public static final int CANCEL = 1;

    private final Shell _parent;
    private Shell _shell;
    private int _style = SWT.SHELL_TRIM;
    private int _code = OK;

    protected Window (Shell parent)
    {
        _parent = parent;
    }

    protected void setShellStyle (int style)
    {
        _style = style;
    }

    public Shell getShell ()
    {
        return _shell;
    }

    protected Control createContents (Composite parent)
    {
        return new Composite (parent, SWT.NONE);
    }

    protected void setReturnCode (int code)
    {
        _code = code;
    }

    public boolean close ()
    {
        if (_shell != null && !_shell.isDisposed ())
            _shell.dispose ();
        return true;
    }

    /**
     * Show the window and run the event loop until it is closed.
     */
    public int open ()
    {
        _shell = (_parent == null) ? new Shell (Display.getDefault (), _style)
            : new Shell (_parent, _style);
        _shell.setLayout (new FillLayout ());
        createContents (_shell);
        _shell.pack ();
        _shell.open ();
        Display display = _shell.getDisplay ();
        // Always blocks; Eclipse blocks only after setBlockOnOpen(true).
        while (!_shell.isDisposed ())
            if (!display.readAndDispatch ())
                display.sleep ();
        return _code;
    }
}
