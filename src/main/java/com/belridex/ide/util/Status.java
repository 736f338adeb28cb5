package com.belridex.ide.util;

import java.awt.BorderLayout;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import serp.util.Localizer;

/**
 * Status bar listing running tasks: the newest task with its running time and the count, and a
 * busy bar while any task runs. Once started, a thread refreshes it every second.
 */
public class Status
{
	private static final Localizer _loc = Localizer.forPackage (Status.class);

	private final LinkedList _tasks = new LinkedList ();
	private final JLabel _label = new JLabel (_loc.get ("status-idle"));
	private final JProgressBar _busy = new JProgressBar ();
	private final JPanel _panel = new JPanel (new BorderLayout ());
	/**
	 * volatile because start and halt set it from other threads, and the refresh loop reads it on
	 * each pass.
	 */
	private volatile Thread _thread;

	public Status ()
	{
		_panel.setBorder (BorderFactory.createLoweredBevelBorder ());
		_panel.add (_label, BorderLayout.CENTER);
		_panel.add (_busy, BorderLayout.EAST);
	}

	public JComponent getComponent ()
	{
		return _panel;
	}

	/**
	 * Show a new running task until its {@link StatusTask#done} is called.
	 */
	public StatusTask addTask (String description)
	{
		StatusTask task = new StatusTask (this, description);
		synchronized (_tasks)
		{
			_tasks.add (task);
		}
		// Called after the lock is released; refresh takes the lock again itself.
		refresh ();
		return task;
	}

	void done (StatusTask task)
	{
		synchronized (_tasks)
		{
			_tasks.remove (task);
		}
		refresh ();
	}

	/**
	 * Start the thread that keeps the running times current.
	 */
	public synchronized void start ()
	{
		// A second start does nothing while a refresh thread is running.
		if (_thread != null)
			return;
		_thread = new Thread ("status")
		{
			public void run ()
			{
				// Ends once halt clears _thread, even if a later start has made a new thread.
				while (_thread == this)
				{
					refresh ();
					// halt interrupts the sleep, so the loop checks _thread again at once rather
					// than after up to a second.
					try
					{
						Thread.sleep (1000);
					}
					catch (InterruptedException ie)
					{
					}
				}
			}
		};
		// A daemon thread, so it does not keep the JVM running.
		_thread.setDaemon (true);
		_thread.start ();
	}

	/**
	 * Stop the refresh thread.
	 */
	public synchronized void halt ()
	{
		Thread t = _thread;
		_thread = null;
		if (t != null)
			t.interrupt ();
	}

	/**
	 * Show the current tasks, on the event thread.
	 */
	private void refresh ()
	{
		final String text;
		final boolean busy;
		// The text is built under the lock and the Swing components are changed only on the event
		// thread.
		synchronized (_tasks)
		{
			busy = !_tasks.isEmpty ();
			if (!busy)
				text = _loc.get ("status-idle");
			else
			{
				// The newest task is the last one added.
				StatusTask task = (StatusTask) _tasks.getLast ();
				// Whole seconds, rounded down: 2500 ms shows as 2.
				long secs = (System.currentTimeMillis () - task.start) / 1000;
				text = _loc.get ("status-task", new Object[] { task.desc,
					String.valueOf (secs), String.valueOf (_tasks.size ()) });
			}
		}
		SwingUtilities.invokeLater (new Runnable ()
		{
			public void run ()
			{
				_label.setText (text);
				_busy.setIndeterminate (busy);
			}
		});
	}
}
