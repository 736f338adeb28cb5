// Stand-in for Apple's application API (com.apple.eawt), which only Apple's Java runtime carries.
package com.apple.eawt;

import java.util.EventObject;

/**
 * An application menu event; a listener marks it handled or not.
 */
public class ApplicationEvent
	extends EventObject
{
	private boolean _handled;

	public ApplicationEvent (Object source)
	{
		super (source);
	}

	public boolean isHandled ()
	{
		return _handled;
	}

	public void setHandled (boolean handled)
	{
		_handled = handled;
	}
}
