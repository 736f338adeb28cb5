/*
 * Hands out java.awt.Font objects for a name, style and size, reusing instances from a shared
 * cache. Family names and the four sizes are read once from the package's localized resources when
 * the class loads. The names are trimmed and the sizes are parsed as integers. Each shortcut
 * method fixes a style and one of those sizes, then passes the default family or a given name to
 * getFont. getFont builds the cache key and creates a Font only when none is cached.
 */
package com.belridex.ide.util;

import java.awt.Font;
import java.util.Map;

import serp.util.Localizer;
import serp.util.ReferenceMap;

/**
 * Maintains a cache of commonly used Fonts to minimize memory
 * usage and eke out better runtime performance.  A
 * default font may be set by using the font-default property.
 *
 */
public class FontFactory
{
	/**
	 * Source of the resource strings below; every constant is resolved during class
	 * initialization.
	 */
	private static final Localizer _loc = Localizer.forPackage(FontFactory.class);
	// hard keys, soft values
	private static final Map _cache = new ReferenceMap(0, 2);
	
	public static final String DEFAULT =
		_loc.get("font-default").trim();
	public static final String DIALOG =
		_loc.get("font-dialog").trim();
	public static final String DIALOG_INPUT =
		_loc.get("font-dialoginput").trim();
	public static final String MONO =
		_loc.get("font-mono").trim();
	public static final String SERIF =
		_loc.get("font-serif").trim();
	public static final String SANS =
		_loc.get("font-sans").trim();

	/**
	 * Parsed without trimming, so a value that is not a plain integer makes parseInt throw and
	 * class initialization fail.
	 */
	public static final int SMALL =
		Integer.parseInt(_loc.get("font-small"));
	public static final int NORMAL =
		Integer.parseInt(_loc.get("font-normal"));
	public static final int BIG =
		Integer.parseInt(_loc.get("font-big"));
	public static final int HUGE =
		Integer.parseInt(_loc.get("font-huge"));
	
	public static final Font plain ()
	{
		return get(DEFAULT);
	}

	public static final Font plainSmall ()
	{
		return getSmall(DEFAULT);
	}
	
	public static final Font plainBig ()
	{
		return getBig(DEFAULT);
	}
	
	public static final Font italic ()
	{
		return getItalic(DEFAULT);
	}
	
	public static final Font italicSmall ()
	{
		return getItalicSmall(DEFAULT);
	}
	
	public static final Font italicBig ()
	{
		return getItalicBig(DEFAULT);
	}

    public static final Font bold ()
	{
		return getBold(DEFAULT);
	}
	
	public static final Font boldSmall ()
	{
		return getBoldSmall(DEFAULT);
	}
	
	public static final Font boldBig ()
	{
		return getBoldBig(DEFAULT);
	}
	
	public static final Font boldItalic ()
	{
		return getBoldItalic(DEFAULT);
	}
	
	public static final Font boldItalicSmall ()
	{
		return getBoldItalicSmall(DEFAULT);
	}
	
	public static final Font boldItalicBig ()
	{
		return getBoldItalicBig(DEFAULT);
	}
	
	public static final Font get (String name)
	{
		return getFont(name, Font.PLAIN, NORMAL);
	}
	
	public static final Font getSmall (String name)
	{
		return getFont(name, Font.PLAIN, SMALL);
	}
	
	public static final Font getBig (String name)
	{
		return getFont(name, Font.PLAIN, BIG);
	}
	
	public static final Font getItalic (String name)
	{
		return getFont(name, Font.ITALIC, NORMAL);
	}
	
	public static final Font getItalicSmall (String name)
	{
		return getFont(name, Font.ITALIC, SMALL);
	}
	
	public static final Font getItalicBig (String name)
	{
		return getFont(name, Font.ITALIC, BIG);
	}
	
    public static final Font getBold (String name)
	{
		return getFont(name, Font.BOLD, NORMAL);
	}
	
	public static final Font getBoldSmall (String name)
	{
		return getFont(name, Font.BOLD, SMALL);
	}
	
	public static final Font getBoldBig (String name)
	{
		return getFont(name, Font.BOLD, BIG);
	}
	
	public static final Font getBoldItalic (String name)
	{
		return getFont(name, Font.BOLD | Font.ITALIC, NORMAL);
	}
	
	public static final Font getBoldItalicSmall (String name)
	{
		return getFont(name, Font.BOLD | Font.ITALIC, SMALL);
	}
	
	public static final Font getBoldItalicBig (String name)
	{
		return getFont(name, Font.BOLD | Font.ITALIC, BIG);
	}
	
	public static final Font getFont (String name, int style, int size)
	{
		// A null name falls back to the default family, so it shares cache entries with calls that
		// pass DEFAULT.
		if (name == null)
			name = DEFAULT;
			
		// The key joins name, style and size. For example, name Serif with Font.BOLD (1) and size
		// 12 gives Serif-1-12, so each combination is cached separately.
		String key = new StringBuffer()
			.append(name).append("-")
			.append(style).append("-")
			.append(size).toString();
		
		Font f = (Font)_cache.get(key);
		// With soft values, an entry may have been reclaimed; in that case a new Font is created
		// and stored again.
		if (f == null) {
			f = new Font(name, style, size);
			_cache.put(key, f);
		}
		
		return f;
	}
}
