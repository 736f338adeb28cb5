package com.belridex.ide;

/**
 * Bridge from platform application events (the Mac application menu, for example) to the IDE.
 */
public interface IdePlatformAdapter
{
	/**
	 * Name of the application as the platform should show it.
	 */
	public String getDisplayName ();

	/**
	 * The platform asked to quit; return false to refuse.
	 */
	public boolean handleQuit ();

	/**
	 * The platform asked for the About box.
	 */
	public void handleAbout ();
}
