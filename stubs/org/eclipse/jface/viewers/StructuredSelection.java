// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.jface.viewers), which no served artifact carries: only what the plug-in calls.
package org.eclipse.jface.viewers;

/**
 * A selection of one element.
 */
public class StructuredSelection
    implements IStructuredSelection
{
    private final Object _element;

    public StructuredSelection (Object element)
    {
        _element = element;
    }

    public int size ()
    {
        return (_element == null) ? 0 : 1;
    }

    public Object getFirstElement ()
    {
        return _element;
    }
}
