/*
 * Wraps Swing menu bars, pop-up menus, submenus and items behind one type, reusing the child when
 * a label is repeated. Each instance holds the MenuElement returned by the overridable newElement
 * during construction: the base class makes a JMenuItem, Sub a JMenu, Bar a JMenuBar and Pop a
 * JPopupMenu. addItem and get create a child, attach its Swing component to this one's component
 * and record it in a per-instance map keyed by label. join groups two menus so that visibility and
 * enabled state are read and set on both together.
 */
package com.belridex.ide.ui;

import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;

/**
 * Facade for using menus that protects users from the Boring Swing Technicalities.
 *
 */
public class SMenu
{
	/**
	 * Sentinel meaning leave unset for mnemonic and accelerator arguments; it equals
	 * Integer.MIN_VALUE.
	 */
	public static final int INVALID = 0x80000000;
	
	/**
	 * Children keyed by the exact label string, created on first use by getMap; labels are not
	 * split on any separator.
	 */
	private Map _subs = null;
	
	protected MenuElement menu;

	/**
	 * newElement runs here, before any subclass field is assigned, so overrides must not depend on
	 * subclass state; Join sets its children only after this returns.
	 */
	protected SMenu (String label)
	{
		menu = newElement(label);
	}
	
	private SMenu (String label, int mnemonic, int accel, Icon icon, ActionListener action)
	{
		this(label);
		configure(this, mnemonic, accel, icon, action);
	}
	
	protected MenuElement newElement (String label) 
	{
		return new JMenuItem(label);
	}
	
	public JPopupMenu getPopup ()
	{
		if (! (menu instanceof JPopupMenu))
			throw new IllegalStateException("! instanceof Pop");
		
		return (JPopupMenu) menu;
	}
	
	public JMenuBar getMenuBar ()
	{
		if (! (menu instanceof JMenuBar))
			throw new IllegalStateException("! instanceof Bar");
		
		return (JMenuBar) menu;
	}
	
	public JComponent getComponent ()
	{
		return (JComponent) menu.getComponent();
	}
	
	/**
	 * Bar and Pop elements are not JMenuItems, so this cast throws for them; those classes
	 * override isEnabled and setEnabled to avoid it.
	 */
	protected JMenuItem getItem ()
	{
		return (JMenuItem) menu;
	}
	
	/**
	 * Applies only the arguments that are not INVALID or null; when called on an existing child,
	 * the listener is added alongside earlier ones rather than replacing them.
	 */
	private static void configure (SMenu item, int mnemonic, int accel, Icon icon, ActionListener action)
	{
		if (mnemonic != INVALID)
			item.getItem().setMnemonic(mnemonic);
		// Pairs the key code with the platform's menu shortcut modifier, so the key code for S
		// becomes that modifier plus S.
		if (accel != INVALID)
			item.getItem().setAccelerator(KeyStroke.getKeyStroke(accel, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		if (icon != null)
			item.getItem().setIcon(icon);
		if (action != null)
			item.getItem().addActionListener(action);
	}
	
	private Map getMap ()
	{
		if (_subs == null)
			_subs = new HashMap();
		
		return _subs;
	}
	
	public boolean isEnabled ()
	{
		return getItem().isEnabled();
	}
	
	public void setEnabled (boolean val)
	{
		getItem().setEnabled(val);
	}
	
	public boolean isVisible ()
	{
		return getComponent().isVisible();
	}
	
	public void setVisible (boolean visible)
	{
		getComponent().setVisible(visible);
	}
	
	public SMenu join(SMenu other)
	{
		return new Join(new SMenu[]{ this,other });
	}
	
	public SMenu addItem (String path, ActionListener listener)
	{		
		return addItem(path, INVALID, INVALID, null, listener);
	}
	
	public SMenu addItem (String path, int mnemonic, Icon icon, ActionListener listener)
	{
		return addItem(path, mnemonic, INVALID, icon, listener);
	}
	
	public SMenu addItem (String path, int mnemonic, int accel, Icon icon, ActionListener listener)
	{
		if (listener == null)
			throw new NullPointerException("ActionListener == null");
		
		// A repeated label reuses the existing child and applies the new settings to it instead of
		// adding a second entry.
		SMenu child = (SMenu)getMap().get(path);
		if (child != null) {
			configure(child, mnemonic, accel, icon, listener);
			return child;
		}
		
		child = new SMenu(path, mnemonic, accel, icon, listener);
		getComponent().add(child.menu.getComponent());
		getMap().put(path, child);

		return child;
	}
	
	public SMenu get (String path)
	{
		return get(path, INVALID);
	}
	
	/**
	 * Returns the submenu for the label, creating it on first use; if addItem used the label
	 * first, the plain item already in the map is returned.
	 */
	public SMenu get (String path, int mnemonic)
	{
		SMenu child = (SMenu)getMap().get(path);
		if (child != null) {
			configure(child, mnemonic, INVALID, null, null);
			return child;
		}
		
		child = new Sub(path, mnemonic);
		getComponent().add(child.menu.getComponent());
		getMap().put(path, child);

		return child;
	}
	
	public static class Sub extends SMenu
	{
		public Sub (String label, int mnemonic)
		{
			super(label, mnemonic, INVALID, null, null);
		}
		
		protected MenuElement newElement (String label)
		{
			return new JMenu(label);
		}
	}
	
	public static class Bar extends SMenu
	{
		public Bar ()
		{
			// The label is ignored because newElement makes a JMenuBar.
			super(null);
		}
		
		protected MenuElement newElement (String label)
		{
			return new JMenuBar();
		}
		
		public boolean isEnabled ()
		{
			return getMenuBar().isEnabled();
		}
		
		public void setEnabled (boolean val)
		{
			getMenuBar().setEnabled(val);
		}
	}
	
	public static class Pop extends SMenu
	{
		public Pop ()
		{
			super(null);
		}
		
		protected MenuElement newElement (String label)
		{
			return new JPopupMenu();
		}
		
		public boolean isEnabled ()
		{
			return getPopup().isEnabled();
		}
		
		public void setEnabled (boolean val)
		{
			getPopup().setEnabled(val);
		}
	}
	
	/**
	 * Has no element of its own, and getComponent throws, so adding items to a joined menu fails;
	 * visibility and enabled state fan out to every member.
	 */
	private static class Join extends SMenu
	{
		private SMenu[] _children;
		
		Join (SMenu[] menus)
		{
			super(null);
			_children = menus;
		}
		
		protected MenuElement newElement (String label)
		{
			return null;	
		}
		
		public JComponent getComponent ()
		{
			throw new IllegalStateException("joined");
		}
		
		public boolean isVisible ()
		{
			// Visible only when every member is visible; an empty array gives true.
			for (int i = 0; i < _children.length; i++)
				if (! _children[i].isVisible())
					return false;
			
			return true;
		}
		
		public void setVisible (boolean visible)
		{
			for (int i = 0; i < _children.length; i++)
				_children[i].setVisible(visible);	
		}
		
		public boolean isEnabled ()
		{
			for (int i = 0; i < _children.length; i++)
				if (! _children[i].isEnabled())
					return false;
			
			return true;
		}
		
		public void setEnabled (boolean enable)
		{
			for (int i = 0; i < _children.length; i++)
				_children[i].setEnabled(enable);
		}
	}
}
