// Stand-in for Apple's application API (com.apple.eawt), which only Apple's Java runtime carries.
package com.apple.eawt;

import java.util.ArrayList;
import java.util.List;

/**
 * The running application; keeps the listeners of application menu events.
 */
public class Application
{
	private static final Application _app = new Application ();
	private final List _listeners = new ArrayList ();

	public static Application getApplication ()
	{
		return _app;
	}

	public void addApplicationListener (ApplicationListener listener)
	{
		// Listeners are only stored; this stub never calls them, while Apple's runtime delivers
		// menu events to them.
		_listeners.add (listener);
	}
}
