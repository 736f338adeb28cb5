package com.belridex.ide.util;

import com.belridex.ide.IdeException;

/**
 * A component that can check its input before it is applied.
 */
public interface Validator
{
	/**
	 * Check the input; throws {@link ValidationException} naming what is wrong.
	 */
	public void doValidation ();

	/**
	 * Input that did not pass validation.
	 */
	public static class ValidationException
		extends IdeException
	{
		/**
		 * Unchecked, as an IdeException, so doValidation need not declare it.
		 */
		public ValidationException (String msg)
		{
			super (msg);
		}

		public ValidationException (String msg, Throwable t)
		{
			super (msg, t);
		}
	}
}
