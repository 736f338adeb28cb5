package com.belridex.ide.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

/**
 * <p> A class used for keeping track of when a {@link Dirty} object is modified.  First
 * form a DirtyAdapter with the {@link Dirty} object as a parameter -- you should
 * store this object in a private instance, but may also pass it (cast to a {@link Dirty} reference)
 * to others.  After you apply the DirtyAdapter to your {@link Dirty} object, you should add
 * objects to either be caught flagging a dirty class otherwise, or manage them yourself.  Then
 * during each of your update operations, you should raise the dirty flag as appropriate.  
 * Finally, at any point you can determine the state of the dirty flag by using {@link #isDirty}.</p>
 * 
 * <p> One can force the state of the dirty flag by: 
 * {@link #setDirty}(true/false).  Each {@link #setDirty} call notifies the registered
 * {@link DirtyListener}s, unless it is made through the form that suppresses the event.</p>
 *
 * <p> {@link #setDirty(boolean, boolean)} can change the flag without notifying listeners.
 * {@link DirtyListener}s registered with the object (using {@link #addDirtyListener}) are
 * handed the owning {@link Dirty} object when they are notified.</p>
 *
 * <p> You can keep the {@link #isDirty} status of an object from changing through 
 * {@link #setManage}.  Calling this function with (true/false), you will respectively enable and disable
 * calls to {@link #setDirty} from having effect on the dirty-state.</p>
 *
 * <p> If you want DirtyAdapter to keep an eye on some child object, pass it into the adapter through
 * {@link #manage}.  {@link #manage} will go through the {@link ManagerFactory}s until one of them
 * installs listeners on the object.</p>
 *
 * <p> By default, DirtyAdapter has built in capabilities for:
 * {@link Dirty}, {@link TableModel}, {@link JTable}, {@link AbstractButton}, {@link JTextComponent},
 * {@link JComboBox}.</p>
 *
 */
public class DirtyAdapter implements Dirty
{
	/**
	 * Built once and shared by all adapters. Each adapter copies it, so addFactory and
	 * removeFactory only affect that one adapter.
	 */
	private static Collection _defaults = null;

	private boolean _dirty = false;
	private boolean _manage;
	private final Collection _listeners = new HashSet();
	/**
	 * A HashSet, so manage tries factories in no fixed order. The defaults accept disjoint types,
	 * but an object that is also Dirty could be taken by either factory.
	 */
	private final Collection _managers = new HashSet();
	private final Dirty _owner;
	
	/**
	 * Creates an adapter for <code>owner</code> that starts out managing.
	 */
	public DirtyAdapter (Dirty owner)
	{
		this(owner, true);
	}
	
	public DirtyAdapter (Dirty owner, boolean startManage)
	{
		_owner = owner;
		_managers.addAll(getDefaults());
		_manage = startManage;
	}
	
	public synchronized boolean isManaging ()
	{
		return _manage;
	}
	
	public synchronized void setManage (boolean val)
	{
		_manage = val;
	}
	
	public void setDirty (boolean dirty)
	{
		setDirty(dirty, true);
	}
	
	/**
	 * When not managing, both the flag change and the event are dropped. Listeners run while this
	 * adapter's lock is held.
	 */
	public synchronized void setDirty (boolean dirty, boolean fireEvent)
	{
		if (! _manage)
			return;
		
		// The event fires even when the value does not change, e.g. setDirty(true) on an already
		// dirty adapter.
		_dirty = dirty;
		if (fireEvent)
			fireDirtyEvent();
	}
	
	/**
	 * Only the first factory that accepts the component installs a listener. Returns false when
	 * none accepts. Managing the same component twice registers a second listener.
	 */
	public boolean manage (Object component)
	{
		for (Iterator i = _managers.iterator(); i.hasNext();)
			if (((ManagerFactory)i.next()).install(this,component))
				return true;
		
		return false;
	}

	/**
	 * Listeners receive the owner, not this adapter. A listener must not add or remove listeners
	 * from dirtyChanged on another thread, because that would wait on this lock.
	 */
	protected void fireDirtyEvent ()
	{
		synchronized (_listeners) {
			for (Iterator i = _listeners.iterator(); i.hasNext();)
				((DirtyListener)i.next()).dirtyChanged(_owner);
		}
	}
	
	public void addFactory (ManagerFactory factory)
	{
		_managers.add(factory);
	}
	
	public void removeFactory (ManagerFactory factory)
	{
		_managers.remove(factory);
	}
	
	public void addDirtyListener (DirtyListener listener)
	{
		synchronized (_listeners) {
			_listeners.add(listener);
		}
	}
	 
	public void removeDirtyListener (DirtyListener listener)
	{
		synchronized (_listeners) {
			_listeners.remove(listener);
		}
	}
	
	/**
	 * Not synchronized, so a reader on another thread may briefly see a stale value.
	 */
	public boolean isDirty ()
	{
		return _dirty;
	}
	
	private synchronized static Collection getDefaults()
	{
		if (_defaults == null){
		    Collection defaults = new LinkedList();
		    defaults.add(new DelegateFactory());
		    defaults.add(new TableModelFactory());
		    defaults.add(new JTableFactory());
		    defaults.add(new AbstractButtonFactory());
		    defaults.add(new JTextComponentFactory());
		    defaults.add(new JComboBoxFactory());
		    
		    _defaults = defaults;
		}

		return _defaults;
	}

	/**
	 * <p> A {@link Manager} connects the owning {@link DirtyAdapter}'s notion of 
	 * the {@link #isDirty} property with one or many managed components.  It consists
	 * of a base implementation ({@link Manager}) as well as a 
	 * {@link ManagerFactory}.</p>
	 *
	 * <p> A {@link Manager} is added to its parent {@link DirtyAdapter}'s set
	 * of monitored components by a {@link ManagerFactory}'s 
	 * {@link ManagerFactory#install} method.  When a {@link ManagerFactory}'s install method is called, 
	 * it should do three things: 
	 * <ul>
	 * <li> Check the object it was handed to see if it knows how to manage it. 
	 * (Return false if it can't)
	 * <li> Create a new {@link Manager} for the {@link DirtyAdapter} and the 
	 * object.
	 * <li> Install this {@link Manager} into the object.  
	 * </ul>
	 * (Usually by registering it as a listener -- that requires the {@link Manager}
	 * be designed for that type of object, which is a major part of using a {@link Manager}.)</p>
	 *
	 * <p> Installed {@link Manager}s use {@link #setDirty(boolean)} to raise and lower 
	 * their parent {@link DirtyAdapter}'s dirty-flag.</p>
	 *
	 */
	public static abstract class Manager
	{
		private DirtyAdapter _adapter;

		/**
		 * Changes go through the adapter's public setDirty. They therefore respect setManage and
		 * always fire an event.
		 */
		public Manager (DirtyAdapter adapter)
		{
			_adapter = adapter;
		}

		/**
		 * Sets the dirty-flag.
		 */
		protected void makeDirty ()
		{
			setDirty(true);
		}
		
		/**
		 * Forces the dirty-flag to a value.
		 */
		protected void setDirty (boolean dirty)
		{
			_adapter.setDirty(dirty);
		}
	}
	
	/**
	 * A ManagerFactory knows how to distinguish objects it can manage, and how to install 
	 * {@link Manager}s into the object for a particular {@link DirtyAdapter}.
	 */
	public static interface ManagerFactory
	{
		/**
		 * Gets called whenever its associated {@link DirtyAdapter}'s 
		 * {@link DirtyAdapter#manage} method is called.
		 *
		 * @param man the {@link DirtyAdapter} whose {@link DirtyAdapter#manage} method was called.
		 * @param component Object the call to {@link DirtyAdapter#manage} gave.
		 * @return true if this factory knows how to manage the
		 * object, and has already done so.  Otherwise, false.
		 */
		public boolean install (DirtyAdapter man, Object component);
	}

	/**
	 * {@link Dirty} object factory.
	 */
	public static class DelegateFactory implements ManagerFactory
	{
		private class ManagerImpl extends Manager implements DirtyListener
		{
			ManagerImpl (DirtyAdapter a)
			{
				super(a);
			}
			
			/**
			 * Only a dirty child is passed on. A child turning clean never clears the parent.
			 */
			public void dirtyChanged (Dirty d)
			{
				if (d.isDirty())
					setDirty(d.isDirty());
			}
		}
		
		public boolean install (DirtyAdapter adapter, Object dirty)
		{
			if (! (dirty instanceof Dirty))
				return false;
			
			((Dirty)dirty).addDirtyListener(new ManagerImpl(adapter));
			return true;
		}
	}

	/**
	 *	{@link TableModel} factory.
	 */
	public static class TableModelFactory implements ManagerFactory
	{
		private class ManagerImpl extends Manager implements TableModelListener
		{
			ManagerImpl (DirtyAdapter a)
			{
				super(a);
			}
			
			public void tableChanged (TableModelEvent te)
			{
				makeDirty();
			}
		}
		
		public boolean install (DirtyAdapter adapter, Object dirty)
		{
			if (! (dirty instanceof TableModel))
				return false;
			
			((TableModel)dirty).addTableModelListener(new ManagerImpl(adapter));
			return true;
		}
	}

	/**
	 * {@link JTable} factory.
	 */
	public static class JTableFactory extends TableModelFactory
	{
		public boolean install (DirtyAdapter adapter, Object dirty)
		{
			if (! (dirty instanceof JTable))
				return false;
			
			// Listens to the model present at install time. A later setModel on the table is not
			// tracked.
			return super.install(adapter, ((JTable)dirty).getModel());	
		}
	}
	
	/**
	 * {@link AbstractButton} factory.
	 */
	public static class AbstractButtonFactory implements ManagerFactory
	{
		private class ManagerImpl extends Manager implements ActionListener
		{
			ManagerImpl (DirtyAdapter a)
			{
				super(a);
			}

			public void actionPerformed (ActionEvent ae)
			{
				makeDirty();	
			}
		}

		public boolean install (DirtyAdapter adapter, Object dirty)
		{
			if (! (dirty instanceof AbstractButton))
				return false;
			
			((AbstractButton)dirty).addActionListener(new ManagerImpl(adapter));
			return true;
		}
	}
	
	/**
	 * {@link JTextComponent} factory.
	 */
	public static class JTextComponentFactory implements ManagerFactory
	{
		private class ManagerImpl extends Manager implements DocumentListener
		{
			ManagerImpl (DirtyAdapter a)
			{
				super(a);
			}
			
			public void insertUpdate (DocumentEvent e)
			{
				makeDirty();	
			}
			
			public void removeUpdate (DocumentEvent e)
			{
				makeDirty();
			}
			
			public void changedUpdate (DocumentEvent e)
			{
				makeDirty();
			}
		}

		public boolean install (DirtyAdapter adapter, Object dirty)
		{
			if (! (dirty instanceof JTextComponent))
				return false;
			
			((JTextComponent)dirty).getDocument().addDocumentListener(new ManagerImpl(adapter));
			return true;
		}
	}
	
	/**
	 * {@link JComboBox} factory.
	 */
	public static class JComboBoxFactory implements ManagerFactory
	{
		private class ManagerImpl extends Manager implements ItemListener
		{
			ManagerImpl (DirtyAdapter a)
			{
				super(a);
			}

			public void itemStateChanged (ItemEvent e)
			{
				makeDirty();	
			}
		}

		public boolean install (DirtyAdapter adapter, Object dirty)
		{
			if (! (dirty instanceof JComboBox))
				return false;

			((JComboBox)dirty).addItemListener(new ManagerImpl(adapter));
			return true;
		}
	}
}
