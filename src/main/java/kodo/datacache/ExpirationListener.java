package kodo.datacache;

/**
 * A listener for expiration events.
 *
 */
public interface ExpirationListener
{
    /**
     * Called when an expiration event occurs.
     */
    public void onExpire(ExpirationEvent event);
}
