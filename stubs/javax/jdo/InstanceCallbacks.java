// Stand-in for the JDO 1.0.1 API (javax.jdo), which no served jar carries.
package javax.jdo;

/**
 * Life-cycle events that a persistence-capable class may handle.
 */
public interface InstanceCallbacks
{
    /** After the default fetch group is loaded. */
    public void jdoPostLoad ();

    /** Before the fields are written to the datastore. */
    public void jdoPreStore ();

    /** Before the fields are cleared. */
    public void jdoPreClear ();

    /** Before the instance is deleted. */
    public void jdoPreDelete ();
}
