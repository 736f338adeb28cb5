package kodo.manage;

import kodo.conf.JDOConfiguration;

/**
 * The timing statistics of a configuration for the management console;
 * made once per configuration.
 */
public class KodoTimeWatchManager
{
    /**
     * Fixed at construction; the manager never switches to another configuration.
     */
    private final JDOConfiguration _conf;

    public KodoTimeWatchManager (JDOConfiguration conf)
    {
        _conf = conf;
    }
}
