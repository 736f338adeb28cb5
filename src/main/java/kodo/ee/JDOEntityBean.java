package kodo.ee;

import java.io.PrintWriter;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.jdo.Extent;
import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;
import javax.naming.NamingException;

/**
 * <p>The <code>JDOEntityBean</code> class is the superclass of all EJB
 * entity beans that are persisted using the method-based JDO CMP.
 * Such beans are of the <code>Container managed persistence</code>
 * type of entity beans. Refer to the ejb spec for more details on
 * types of persistence used in ejbs.</p>
 *
 * <p>The
 * corresponding persistence capable class for this superclass is
 * selected based on the return value of the method
 * <code>getPersistentClass()</code> which must be
 * implemented by all EJB entity beans extending this class.</p>
 *
 * <p>The functionality shared by method-based JDO CMP classes is
 * implemented in the superclass <code>JDOBean</code>.</p>
 */
public abstract class JDOEntityBean
    extends JDOBean
    implements EntityBean {
    /** The EntityContext */
    protected EntityContext ctx = null;

    /**
     * This PersistenceCapable instance.
     */
    private Object _jdoInstance = null;

    /**
     * <p>The getPersistent class method is expected to be implemented by
     * all method-based JDO EJBs extending this class. It should return the Class object
     * associated with the JDO persistent capable class that this
     * EJB methods corresponds with.</p>
     */
    public abstract Class getPersistentClass();

    /**
     * Needs a public no-argument constructor on the class returned by getPersistentClass; other
     * failures surface as the declared checked exceptions.
     */
    public Object createPersistent()
        throws InstantiationException, IllegalAccessException {
        Class cls = getPersistentClass();
        return cls.newInstance();
    }

    /**
     * returns the PersistenceCapable instance that this EJB object this
     * method was called upon wraps.
     */
    public Serializable getPersistenceCapableInstance() {
        // _jdoInstance may need to be updated if the user changed pms
        if (_jdoInstance != null &&
            JDOHelper.getPersistenceManager(_jdoInstance) !=
            getPersistenceManager ())
            _jdoInstance = null;
        // The cached instance is dropped above when it belongs to a different PersistenceManager,
        // so it is reloaded here through the current one.
        if (_jdoInstance == null) {
            getPersistenceCapableByCtx();
        }
        return(Serializable)_jdoInstance;
    }

    /**
     * Retrieves the corresponding PC instance from the datastore using the
     * EntityContext to retrieve the oid.
     **/
    private void getPersistenceCapableByCtx() {
        _jdoInstance = null;
        // The EntityContext must already be set; an entity with no primary key cannot be resolved,
        // so it fails instead of caching a null instance.
        Object id = ctx.getPrimaryKey();
        if (id == null) {
            throw new EJBException("id == null (" + ctx + ")");
        } else {
            _jdoInstance = getById(id);
        }
    }

    /**
     * Override to provide implementation for the createXXX in your ejb,
     * e.g.      <code><br>
     *                // The type of the key and its format is up to you.<br>
     *                public Object ejbCreate(arg-list)<br>
     *                  throws EJBException, RemoteException {<br>
     *                  return super.ejbCreate();<br>
     *                }<br>
     * </code>
     */
    public Object ejbCreate()
        throws EJBException, RemoteException {
        ejbLog("ejbCreate");
        try {
            // The instance must be made persistent before getObjectId is asked, otherwise no id is
            // assigned and the null check below throws.
            _jdoInstance = createPersistent();
            getPersistenceManager().makePersistent(_jdoInstance);
            Object id = getPersistenceManager().getObjectId(_jdoInstance);
            if (id == null) {
                throw new EJBException("id == null ("
                    + _jdoInstance + ")");
            }
            // The JDO object id itself serves as the EJB primary key, which is why the finders
            // also return object ids.
            return id;
        } catch (InstantiationException ie) {
            throw ejbException(ie);
        } catch (IllegalAccessException iae) {
            throw ejbException(iae);
        }
    }

    /**
     * Override to provide implementation for the postCreateXXX in your ejb.
     * See source for the ejbCreate method to get information on
     * how to override ejbCreate and ejbPostCreate together in a bean.
     */
    public void ejbPostCreate()
        throws EJBException, RemoteException {
        ejbLog("ejbPostCreate");
    }

    /**
     * Re-retrieves the corresponding PC instance from the datastore using the
     * EntityContext to retieve the oid.
     */
    public void ejbActivate()
        throws EJBException, RemoteException {
        ejbLog("ejbActivate");
        // A pooled bean may be activated without an identity; loading only happens when the
        // context carries a primary key.
        if (ctx != null && ctx.getPrimaryKey() != null) {
            getPersistenceCapableByCtx();
        }
    }

    /**
     * Wipes the pc from the cache (even though the PersistenceManager may
     * have it cached) and closes the PersistenceManager.
     */
    public void ejbPassivate()
        throws EJBException, RemoteException {
        ejbLog("ejbPassivate");

        // Cleared before closing so a later call cannot hand back an instance tied to the closed
        // PersistenceManager.
        _jdoInstance = null;

        getPersistenceManager().close();
    }

    /**
     * Deletes the underlying persistence capable instance.
     */
    public void ejbRemove()
        throws EJBException, RemoteException {
        ejbLog("ejbRemove");

        PersistenceManager pm = getPersistenceManager();
        // Requires an instance loaded by create, activate or getPersistenceCapableInstance; the id
        // is re-resolved through the current PersistenceManager before deletion.
        Object oid = JDOHelper.getObjectId(_jdoInstance);
        pm.deletePersistent(pm.getObjectById(oid, false));
    }

    /**
     * Makes sure a PersistenceManager is available.
     */
    public void ejbLoad()
        throws EJBException, RemoteException {
        ejbLog("ejbLoad");

        // establish the JDO connection so it is available in the current transaction
        getPersistenceManager();
    }

    /**
     * Does nothing -- All we are actually storing off is the underlying
     * PersistenceCapable copy (and we just do that within a transaction
     * context so there is nothing to synchronize here).
     */
    public void ejbStore()
        throws EJBException, RemoteException {
        ejbLog("ejbStore");
    }

    public void setEntityContext(EntityContext ctx)
        throws EJBException {
        ejbLog("setEntityContext(" + ctx + ")");

        this.ctx = ctx;
        try {
            // Any failure while binding the connection factory leaves as an EJBException, so the
            // container sees only the exception type this method declares.
            setConnectionFactory();
        }
        catch (EJBException ejbe) {
            throw ejbe;
        }
        catch (NamingException ne) {
            throw ejbException(ne);
        }
        catch (RuntimeException e) {
            throw ejbException(e);
        }
    }

    public void unsetEntityContext()
        throws EJBException, RemoteException {
        ejbLog("unsetEntityContext");
        ctx = null;
        // Releases the connection factory obtained in setEntityContext.
        unsetConnectionFactory();
    }

    /**
     * Look up the corresponding PC instance for the pk and return its
     * object id (if not found it throws ObjectNotFoundException)
     */
    public Object ejbFindByPrimaryKey(Object pk)
        throws ObjectNotFoundException, FinderException {
        ejbLog("ejbFindByPrimaryKey(" + pk + ")");
        // A null result becomes ObjectNotFoundException, and the message uses pk.toString(), so pk
        // must not be null.
        Object pc = getById(pk);
        if (pc == null)
            throw new ObjectNotFoundException(pk.toString());
        else
            return JDOHelper.getObjectId(pc);
    }

    /**
     * This method is used by container managed finder methods like so:
     * <br><code>
     * public Collection ejbFindBySalaryRange(double minRange, double maxRange)
     *                                throws FinderException {
     *    return ejbFindByQuery("minNetWorth < " + minRange +
     *                          "&& maxNetWorth > " + maxRange);
     * }</code><br>
     */
    public Collection ejbFindByQuery(String queryString)
        throws FinderException {
        ejbLog("ejbFindByQuery(" + queryString + ")");

        PersistenceManager pm = getPersistenceManager();
        // True includes subclasses of the persistent class in the query candidates.
        Extent extent = pm.getExtent(getPersistentClass(), true);
        Query query = getPersistenceManager().newQuery(extent, queryString);

        try {
            // Queries the datastore and ignores uncommitted in-memory changes.
            query.setIgnoreCache(true);

            // Results are turned into object ids while the query is still open, since closeAll in
            // the finally block invalidates the result collection.
            Collection results = (Collection)query.execute();
            List pkWrapper = new LinkedList();
            for (Iterator i = results.iterator(); i.hasNext();) {
                pkWrapper.add(JDOHelper.getObjectId(i.next()));
            }
            return pkWrapper;
        }
        finally {
            query.closeAll();
        }
    }

    /** Simple function to log the message to the logWriter provided by the 
     * appserver jndi context. 
     */
    public void ejbLog(String msg, Throwable t, PrintWriter logWriter) {
        if (logWriter != null) {
            try {
                // The instance's toString may throw, so a placeholder prefix keeps the message
                // from being lost.
                logWriter.println(this + "[" + _jdoInstance + "]: " + msg);
            } catch (Exception e) {
                logWriter.println("???[???]: " + msg);
            }
            try {
                // A null throwable only causes an exception that is swallowed here; logging never
                // propagates failures.
                t.printStackTrace(logWriter);
            } catch (Exception e) {
            }
        }
    }
}
