package com.belridex.ide.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import serp.util.Localizer;
import serp.util.Strings;

/**
 * File chooser filter on file extensions, described by localized text.
 */
public class SFileFilter
	extends FileFilter
{
	private final String _desc;
	private final String[] _exts;

	private SFileFilter (String desc, String[] exts)
	{
		_desc = desc;
		_exts = exts;
	}

	/**
	 * A filter described by the text at <code>key</code> that accepts directories and the
	 * files whose extension is in the comma-separated list at <code>key-ext</code>, for
	 * example "properties, conf".
	 */
	public static FileFilter getFileFilter (Localizer loc, String key)
	{
		String[] exts = Strings.split (loc.get (key + "-ext"), ",", 0);
		for (int i = 0; i < exts.length; i++)
			exts[i] = "." + exts[i].trim ().toLowerCase ();
		return new SFileFilter (loc.get (key), exts);
	}

	public boolean accept (File f)
	{
		// Directories always pass, so the chooser can open them.
		if (f.isDirectory ())
			return true;
		// The name is lower-cased too, so case is ignored when matching.
		String name = f.getName ().toLowerCase ();
		for (int i = 0; i < _exts.length; i++)
			if (name.endsWith (_exts[i]))
				return true;
		return false;
	}

	public String getDescription ()
	{
		return _desc;
	}
}
