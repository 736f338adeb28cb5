package com.belridex.ide;

/**
 * Told when the IDE shuts down, see {@link IdeManager#startShutdown}.
 */
public interface ShutdownListener
{
	/**
	 * Shutdown is requested; return false to veto it.
	 */
	public boolean shutdownStarting ();

	/**
	 * No listener vetoed: shutdown goes ahead.
	 */
	public void shutdownStarted ();
}
