package com.belridex.ide.util;

import com.belridex.ide.Ide;

/**
 * Runs {@link #construct} on a thread of its own, so that long tasks keep the user interface
 * live. A runtime failure that escapes construct is shown in the IDE's error dialog.
 */
public abstract class IdeWorker
{
	/**
	 * The work, run on the worker thread.
	 */
	public abstract Object construct ();

	/**
	 * Start the worker thread.
	 */
	public void start ()
	{
		new Thread ("IdeWorker")
		{
			public void run ()
			{
				try
				{
					// The result of construct is not used.
					construct ();
				}
				catch (RuntimeException re)
				{
					// Without a manager there is no error dialog, so the failure is rethrown on
					// the worker thread.
					if (Ide.getManager () == null)
						throw re;
					Ide.getManager ().raiseError (re.toString (), re);
				}
			}
		}.start ();
	}
}
