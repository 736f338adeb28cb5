package com.belridex.ide.plaf;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;
import com.belridex.ide.IdePlatform;
import com.belridex.ide.IdePlatformAdapter;

/**
 * Mac OS integration: screen menu bar, application name, and the application menu's
 * Quit and About items routed to the adapter. Loaded by name on an Apple JVM only.
 */
public class IdeApple
	extends IdePlatform
{
	public void setSystemProperties (IdePlatformAdapter adapter)
	{
		setSystemProperty ("apple.laf.useScreenMenuBar", "true");
		// The adapter's display name labels the application menu and its About item.
		setSystemProperty ("com.apple.mrj.application.apple.menu.about.name",
			adapter.getDisplayName ());
	}

	public void handleAdapter (final IdePlatformAdapter adapter)
	{
		// Anonymous and never removed, so this listener stays for the life of the application.
		Application.getApplication ().addApplicationListener (new ApplicationAdapter ()
		{
			public void handleAbout (ApplicationEvent ae)
			{
				// handled, so the platform shows no About box of its own
				adapter.handleAbout ();
				ae.setHandled (true);
			}

			public void handleQuit (ApplicationEvent ae)
			{
				// a vetoed shutdown leaves the event unhandled, which cancels the quit
				ae.setHandled (adapter.handleQuit ());
			}
		});
	}
}
