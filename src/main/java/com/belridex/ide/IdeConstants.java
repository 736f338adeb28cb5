package com.belridex.ide;

import java.awt.Color;

import serp.util.Localizer;

/**
 * This class has all of the UI-oriented constants that Ide/UI components might
 * want to use.  If there are localizable strings specific to an Ide, not a particular
 * Ide module, they should go here.  If a set of module-specific strings gets large, it
 * may be appropriate to create a separate UIConstants class for that module.
 */
public class IdeConstants
{
	private static final Localizer _loc = Localizer.forPackage
		(IdeConstants.class);
	public static final String LINE_SEP =
		System.getProperty("line.separator");

	/**
	 * These colors are public and not final, so any code can change them for every user.
	 */
	public static Color VALID_COLOR = Color.green.darker().darker();
	public static Color INVALID_COLOR = Color.red.brighter();

	/**
	 * All labels are looked up from the package's localized resources once, when the class is
	 * first loaded.
	 */
	public static final String OK = _loc.get("constants-ok");
	public static final String CANCEL = _loc.get("constants-cancel");
	public static final String RUN = _loc.get("constants-run");
	public static final String CLOSE = _loc.get("constants-close");
    public static final String RESET = _loc.get("constants-reset");
	public static final String NEXT = _loc.get("constants-next");
	public static final String PREV = _loc.get("constants-prev");
	public static final String FINISH = _loc.get("constants-finish");
	public static final String SELECT = _loc.get("constants-select");
	public static final String ADD = _loc.get("constants-add");
	public static final String INSERT = _loc.get("constants-insert");
	public static final String REMOVE = _loc.get("constants-remove");
	public static final String DESC = _loc.get("constants-desc");
	public static final String DETAIL = _loc.get("constants-detail");
	public static final String DETAILS = _loc.get("constants-details");
	public static final String FILE = _loc.get("constants-file");
    public static final String SAVE = _loc.get("constants-save");
}
