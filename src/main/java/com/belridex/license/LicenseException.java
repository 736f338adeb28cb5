package com.belridex.license;

/**
 * Thrown when the licence does not grant what an operation needs.
 */
public class LicenseException
    extends RuntimeException
{
    /**
     * Unchecked, so callers need not declare it.
     */
    public LicenseException (String msg)
    {
        super (msg);
    }
}
