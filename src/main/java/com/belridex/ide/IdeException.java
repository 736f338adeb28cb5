package com.belridex.ide;

import org.apache.commons.lang.exception.NestableRuntimeException;

/**
 * Unchecked failure inside the IDE; nests its cause so that error dialogs can show the chain.
 */
public class IdeException
	extends NestableRuntimeException
{
	public IdeException (String msg)
	{
		super (msg);
	}

	/**
	 * Lets a checked cause travel where only unchecked exceptions may be thrown.
	 */
	public IdeException (Throwable t)
	{
		super (t);
	}

	public IdeException (String msg, Throwable t)
	{
		super (msg, t);
	}
}
