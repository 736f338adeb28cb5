// Stand-in for serp.util.ThreadLock (serp's utilities that the served serp 1.15.1 jar lacks).
package serp.util;

import java.io.Serializable;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock that the thread holding it may take again; it is released when
 * unlocked as many times as locked.
 */
public class ThreadLock
    implements Serializable
{
    private final ReentrantLock _lock = new ReentrantLock ();

    public void lock ()
    {
        _lock.lock ();
    }

    public void unlock ()
    {
        _lock.unlock ();
    }
}
