package com.belridex.ide.util;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Loads and caches the icons kept as resources in the package of a class.
 */
public class IconManager
{
	private static final Map _managers = new HashMap ();

	private final Class _cls;
	private final Map _icons = new HashMap ();

	private IconManager (Class cls)
	{
		_cls = cls;
	}

	/**
	 * The manager for icons beside the given class; one per package.
	 */
	public static IconManager forClass (Class cls)
	{
		// The key is the package name with its trailing dot, for example "com.belridex.ide.util.".
		String pkg = cls.getName ().substring (0, cls.getName ().lastIndexOf ('.') + 1);
		// Guarded so that two threads cannot create two managers for one package.
		synchronized (_managers)
		{
			IconManager man = (IconManager) _managers.get (pkg);
			if (man == null)
			{
				// The first class asked for in a package is kept. Later classes of that package
				// share this manager and its relative resource names.
				man = new IconManager (cls);
				_managers.put (pkg, man);
			}
			return man;
		}
	}

	/**
	 * The icon in the given class's package with the given file name.
	 */
	public static Icon getIcon (Class cls, String fileName)
	{
		return forClass (cls).getIcon (fileName);
	}

	/**
	 * The icon with the given file name, or null if there is no such resource.
	 */
	public synchronized ImageIcon getIcon (String fileName)
	{
		// containsKey tells a missing resource that was cached as null apart from a name never
		// looked up.
		if (_icons.containsKey (fileName))
			return (ImageIcon) _icons.get (fileName);
		URL url = _cls.getResource (fileName);
		ImageIcon icon = (url == null) ? null : new ImageIcon (url);
		// Misses are cached too, so a missing resource is looked up only once.
		_icons.put (fileName, icon);
		return icon;
	}
}
