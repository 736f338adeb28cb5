// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.ui.part), which no served artifact carries: only what the plug-in calls.
package org.eclipse.ui.part;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IEditorInput;

/**
 * A workspace file as an editor's input.
 */
public class FileEditorInput
    implements IEditorInput
{
    private final IFile _file;

    public FileEditorInput (IFile file)
    {
        _file = file;
    }

    public IFile getFile ()
    {
        return _file;
    }
}
