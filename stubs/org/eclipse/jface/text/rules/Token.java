// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.jface.text.rules), which no served artifact carries: only what the plug-in calls.
package org.eclipse.jface.text.rules;

/**
 * A plain token.
 */
public class Token
    implements IToken
{
    public static final IToken EOF = new Token (null);

    private final Object _data;

    public Token (Object data)
    {
        _data = data;
    }

    public boolean isEOF ()
    {
        return this == EOF;
    }

    public Object getData ()
    {
        return _data;
    }
}
