package com.belridex.manage;

/**
 * Parent interface for manageable objects; extends <code>Watchable</code>.
 */
public interface Manageable extends Watchable { }
