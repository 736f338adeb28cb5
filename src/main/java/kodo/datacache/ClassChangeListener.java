package kodo.datacache;

/**
 * Told when persistent classes change.
 */
public interface ClassChangeListener
{
    /**
     * The given Class objects have had instances changed.
     */
    public void classesChanged (java.util.Collection classes);
}
