package com.belridex.log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.logging.Log;

public class LogOutputStream 
    extends ByteArrayOutputStream
    implements LogConstants
{
    /**
     * Flush emits only once the buffer holds this platform separator, so partial lines keep
     * accumulating across flushes.
     */
    private static final String _sep = System.getProperty("line.separator");

    private final int _level;
    private final Log _log;

    /**
     * Constructs a <code>LogOutputStream</code> with the given level.
     */
    public LogOutputStream (Log log, int level)
    {
	super ();
	_log   = log;
	_level = level;
    }

    /**
     * Flushes the data in the stream. If the buffered data contains a
     * line separator, it is written to the log at the configured level
     * and the buffer is cleared.
     */
    public void flush () throws IOException
    {
	super.flush ();
	// Bytes are decoded with the platform default charset.
	String msg = new String (toByteArray ());
	if ((msg != null) && (msg.length () > 0) 
	    && (msg.indexOf (_sep) != -1)) {
	    log (msg);
	    reset ();
	}
    }
    
    /**
     * Writes the given message to the log at the configured level.
     */
    private void log (String msg)
    {
	// A level outside TRACE to FATAL matches no case, so the message is dropped while flush still
	// resets the buffer.
	switch (_level) {
	case TRACE:
	    _log.trace (msg);
	    break;
		
	case DEBUG:
	    _log.debug (msg);
	    break;
		
	case INFO:
	    _log.info (msg);
	    break;
		    
	case WARN:
	    _log.warn (msg);
	    break;
		    
	case ERROR:
	    _log.error (msg);
	    break;
		    
	case FATAL:
	    _log.fatal (msg);
	    break;
	}
    }
}
