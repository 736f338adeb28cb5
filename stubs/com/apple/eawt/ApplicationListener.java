// Stand-in for Apple's application API (com.apple.eawt), which only Apple's Java runtime carries.
package com.apple.eawt;

import java.util.EventListener;

/**
 * Receives the application menu's About and Quit events.
 */
public interface ApplicationListener
	extends EventListener
{
	public void handleAbout (ApplicationEvent event);

	public void handleQuit (ApplicationEvent event);
}
