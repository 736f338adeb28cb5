// Stand-in for Apple's application API (com.apple.eawt), which only Apple's Java runtime carries.
package com.apple.eawt;

/**
 * Listener that ignores every event.
 */
public class ApplicationAdapter
	implements ApplicationListener
{
	public void handleAbout (ApplicationEvent event)
	{
	}

	public void handleQuit (ApplicationEvent event)
	{
	}
}
