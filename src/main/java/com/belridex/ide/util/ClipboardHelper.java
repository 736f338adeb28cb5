package com.belridex.ide.util;

/**
 * The IDE's copy and paste helper, one per {@link com.belridex.ide.IdeManager}.
 */
public class ClipboardHelper
{
}
