package examples.ejb;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

/**
 * The local home of the item entity bean.
 */
public interface ItemHome
    extends EJBLocalHome
{
    /**
     * Creates an item with the name and count. Callers take its key with getPrimaryKey.
     */
    ItemLocal create (String name, int count)
        throws CreateException;

    ItemLocal findByPrimaryKey (Object key)
        throws FinderException;

    /**
     * The items that match a JDOQL filter.
     */
    Collection findByQuery (String filter)
        throws FinderException;
}
