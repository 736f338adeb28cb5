package examples.ejb;

import javax.ejb.EJBLocalObject;

/**
 * The local interface of the item entity bean.
 */
public interface ItemLocal
    extends EJBLocalObject
{
    /**
     * The name the item was stored under.
     */
    String getName ();

    int getCount ();

    /**
     * Changes the stock count behind this local reference, with no range check here.
     */
    void setCount (int count);
}
