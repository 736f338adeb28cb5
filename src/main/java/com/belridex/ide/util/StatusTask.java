package com.belridex.ide.util;

/**
 * A running task shown in the {@link Status} bar until it is done.
 */
public class StatusTask
{
	final String desc;
	/**
	 * Taken when the task is created; refresh counts the running time from here.
	 */
	final long start = System.currentTimeMillis ();
	private final Status _status;

	StatusTask (Status status, String desc)
	{
		_status = status;
		this.desc = desc;
	}

	/**
	 * The task has ended: take it off the status bar.
	 */
	public void done ()
	{
		// A second call only refreshes, since removing a task that is already gone does nothing.
		_status.done (this);
	}
}
