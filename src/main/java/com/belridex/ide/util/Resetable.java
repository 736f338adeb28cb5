package com.belridex.ide.util;

/**
 * An object that can return to its initial state.
 */
public interface Resetable
{
	/**
	 * Puts the object back in its initial state.
	 */
	public void reset ();
}
