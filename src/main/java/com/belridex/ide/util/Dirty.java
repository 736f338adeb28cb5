package com.belridex.ide.util;

/**
 * An object that knows whether it holds unsaved changes.
 *
 * @see DirtyAdapter
 */
public interface Dirty
{
	public boolean isDirty ();

	/**
	 * Listeners get dirtyChanged when the state changes.
	 */
	public void addDirtyListener (DirtyListener listener);

	public void removeDirtyListener (DirtyListener listener);
}
