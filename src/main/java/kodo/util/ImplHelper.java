package kodo.util;

import java.util.Collection;
import java.util.Iterator;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.RegisterClassEvent;

import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.KodoStateManager;
import kodo.runtime.PersistenceManagerImpl;

import serp.util.Localizer;
import serp.util.ReferenceCollection;

/**
 * Main JDO access point. Provides entry into backing JDO implementation and
 * holds an instance to it.
 */
public class ImplHelper
    implements javax.jdo.spi.RegisterClassListener {

    /**
     * Created during class initialization; registers itself with JDOImplHelper, so all listeners
     * are fed from one place.
     */
    private static final ImplHelper _singleton = new ImplHelper ();
    private JDOImplHelper _helper;
    private final ReferenceCollection _listeners = new ReferenceCollection (2);

    private ImplHelper() {
        try {
            _helper = JDOImplHelper.getInstance();
        } catch (SecurityException se) {
            // A SecurityException from getInstance is turned into a fatal user error with a
            // localized message.
            throw new FatalUserException(Localizer.forPackage(
                ImplHelper.class).get("jdo-perm",
                se.getMessage()));
        }
        _helper.addRegisterClassListener(this);
    }

    /**
     * Get the actual JDOImplHelper
     */
    public static JDOImplHelper getJDOHelper() {
        return _singleton._helper;
    }

    /**
     * Return the StateManager for this instance, or null if it is not
     * currently managed by kodo.
     */
    public static KodoStateManager getState(Object obj) {
        // Returns null for null, for objects that are not PersistenceCapable, and for instances
        // with no persistence manager.
        if (obj == null)
            return null;

        try {
            PersistenceCapable pc = (PersistenceCapable) obj;
            // A ClassCastException from either cast, including a manager that is not a
            // KodoPersistenceManager, also yields null.
            KodoPersistenceManager pm = (KodoPersistenceManager)pc.
                jdoGetPersistenceManager();
            if (pm == null)
                return null;
            return ((PersistenceManagerImpl) pm).assertManaged(pc);
        } catch (ClassCastException cce) {
            return null;
        }
    }

    /**
     * Add a listener for class registration events.
     */
    public static void addRegisterClassListener(RegisterClassListener rcl) {
        if (rcl == null)
            return;

        synchronized (_singleton._listeners) {
            _singleton._listeners.add(rcl);
        }

        // when adding a listener, send over already-registered classes
        JDOImplHelper helper = _singleton._helper;
        // Replayed outside the lock; a class registered between add and this loop may reach the
        // listener twice.
        Collection pcs = helper.getRegisteredClasses();
        for (Iterator itr = pcs.iterator(); itr.hasNext();)
            rcl.registerClass((Class) itr.next());
    }

    public void registerClass(RegisterClassEvent event) {
        // Holding the lock during callbacks keeps the listener set stable while events are
        // delivered.
        synchronized (_listeners) {
            for (Iterator itr = _listeners.iterator(); itr.hasNext();)
                ((RegisterClassListener) itr.next()).
                    registerClass(event.getRegisteredClass());
        }
    }

    /**
     * Interface for classes that need to know when a new class has
     * been registered with the JDO implementation.
     */
    public interface RegisterClassListener {

        /**
         * Notification that a new class has been registered.
         */
        public void registerClass(Class cls);
    }
}
