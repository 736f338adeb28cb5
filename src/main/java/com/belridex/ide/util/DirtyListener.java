package com.belridex.ide.util;

/**
 * Told when a {@link Dirty} object's state changes.
 */
public interface DirtyListener
{
	/**
	 * Receives the object itself, so one listener can watch many Dirty objects.
	 */
	public void dirtyChanged (Dirty dirty);
}
