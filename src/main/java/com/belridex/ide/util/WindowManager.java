package com.belridex.ide.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Map;
import java.util.WeakHashMap;

import serp.util.Strings;

/**
 * Keeps the bounds of windows and internal frames across runs, in the {@link Storage} of this
 * class, one "x,y,width,height" entry per key.
 */
public class WindowManager
{
	/**
	 * Key each restored component was restored under.
	 */
	private static final Map _keys = new WeakHashMap ();

	/**
	 * Set the component's bounds to those remembered under the key, or else to the given
	 * location and size; {@link #remember} later stores them under the same key.
	 */
	public static void restore (String key, Component window, Point defaultLocation,
		Dimension defaultSize)
	{
		// Weak keys, so a window that is no longer referenced drops out. Restoring a window again
		// replaces its old key.
		synchronized (_keys)
		{
			_keys.put (window, key);
		}
		Rectangle bounds = parse (Storage.forClass (WindowManager.class).getProperty (key));
		// A missing or unreadable entry falls back to the default location and size.
		if (bounds == null)
			bounds = new Rectangle (defaultLocation, defaultSize);
		window.setBounds (bounds);
	}

	/**
	 * Store the bounds of a component given to {@link #restore}; any other component, or null,
	 * is ignored.
	 */
	public static void remember (Component window)
	{
		String key;
		synchronized (_keys)
		{
			// A null window gives a null key, so the map is not asked about null.
			key = (window == null) ? null : (String) _keys.get (window);
		}
		if (key == null)
			return;
		Rectangle r = window.getBounds ();
		// Stored as "x,y,width,height", for example "10,20,800,600", the form that parse reads
		// back.
		Storage.forClass (WindowManager.class).setProperty (key, r.x + "," + r.y + ","
			+ r.width + "," + r.height);
	}

	/**
	 * The bounds in the given "x,y,width,height" text, or null if it has none.
	 */
	private static Rectangle parse (String val)
	{
		if (val == null)
			return null;
		String[] parts = Strings.split (val, ",", 0);
		// Anything but exactly four parts, such as "10,20,800", counts as no bounds.
		if (parts.length != 4)
			return null;
		try
		{
			return new Rectangle (Integer.parseInt (parts[0]), Integer.parseInt (parts[1]),
				Integer.parseInt (parts[2]), Integer.parseInt (parts[3]));
		}
		catch (NumberFormatException nfe)
		{
			return null;
		}
	}
}
