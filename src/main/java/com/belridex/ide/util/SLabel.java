package com.belridex.ide.util;

import javax.swing.JLabel;

import serp.util.Localizer;

/**
 * A localized label with a description that serves as its tooltip.
 */
public class SLabel
{
	public final String label;
	public final String desc;

	public SLabel (String label, String desc)
	{
		this.label = label;
		this.desc = desc;
	}

	/**
	 * The label at <code>key</code>, described by <code>key-desc</code>; without that key the
	 * description is the label itself.
	 */
	public static SLabel get (Localizer loc, String key)
	{
		// The label comes from loc.get directly. Only the description has a fallback.
		String label = loc.get (key);
		return new SLabel (label, IdeUtils.getSafe (loc, key + "-desc", label));
	}

	/**
	 * A {@link JLabel} showing {@link #get}, with the description as tooltip when it differs.
	 */
	public static JLabel getJLabel (Localizer loc, String key)
	{
		SLabel s = get (loc, key);
		JLabel label = new JLabel (s.label);
		// No tooltip when the description only repeats the label.
		if (s.desc != null && !s.desc.equals (s.label))
			IdeUtils.setToolTip (label, IdeUtils.wrapToolTip (s.desc));
		return label;
	}

	public String getLabel ()
	{
		return label;
	}

	public String getDesc ()
	{
		return desc;
	}
}
