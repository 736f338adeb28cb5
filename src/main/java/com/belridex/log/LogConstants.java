/*
 * Severity levels as ascending shorts from 1 to 6; LogOutputStream switches on them to pick the
 * matching Log method.
 */
package com.belridex.log;

/**
 * Constants for logging levels.
 */
public interface LogConstants
{
    public static final short TRACE  = 1;
    public static final short DEBUG  = 2;
    public static final short INFO   = 3;
    public static final short WARN   = 4;
    public static final short ERROR  = 5;
    public static final short FATAL  = 6;
}
