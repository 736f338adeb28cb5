package com.belridex.ide.util;

import java.awt.event.MouseEvent;

/**
 * Used by MouseListeners to determine when they should provide a pop-up menu.
 *
 */
public interface ContextProvider
{
	/**
	 * Receives the triggering press and the x, y position the implementation uses to decide on a
	 * pop-up menu.
	 */
	public void handleContextClick (MouseEvent press, int x, int y);	
}
