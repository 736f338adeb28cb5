/*
 * Builds proxy collections and maps through ProxyManagerImpl and fills them, then attaches an
 * owner and starts change tracking, so only later changes are seen. The owner is a dynamic proxy
 * of KodoStateManager whose handler appends each makeDirty and removed call to _calls. Each test
 * compares that log, as a string, with the exact expected sequence, then checks the tracker's
 * removed list. Changes are made through iterator removal, the legacy Vector methods and a map's
 * key-set iterator. The last test also expects UserException for a value of the wrong type and for
 * a Properties map type.
 */
package kodo.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.Vector;

import kodo.runtime.KodoStateManager;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The proxies of the default proxy manager report each change to their
 * owner once, whichever way it is made, and fit the field's type.
 */
public class ProxyManagerImplTest
{
    private final ProxyManager _mgr = new ProxyManagerImpl ();
    /**
     * Log of owner calls in call order; JUnit 4 makes a new test instance per test method, and the
     * loop test clears it for each type.
     */
    private final List _calls = new ArrayList ();

    /**
     * An owner that records its makeDirty and removed calls.
     */
    private KodoStateManager owner ()
    {
        // Every call on this owner returns null. For removed the log keeps only the second and
        // third arguments, which the asserts show as the element and a boolean, e.g. "removed a
        // true" for a map key.
        return (KodoStateManager) java.lang.reflect.Proxy.newProxyInstance
            (getClass ().getClassLoader (),
            new Class[] { KodoStateManager.class }, new InvocationHandler ()
            {
                public Object invoke (Object p, Method m, Object[] args)
                {
                    if (m.getName ().equals ("removed"))
                        _calls.add ("removed " + args[1] + " " + args[2]);
                    else if (m.getName ().equals ("makeDirty"))
                        _calls.add ("dirty");
                    return null;
                }
            });
    }

    /**
     * "a" and "b" are added before setOwner and startTracking, so filling the collection puts
     * nothing in the log or the tracker. The owner is registered at field index 3.
     */
    private Collection owned (Class type)
    {
        Collection coll = _mgr.newCollectionProxy (type, String.class, null,
            true);
        coll.add ("a");
        coll.add ("b");
        ((Proxy) coll).setOwner (owner (), 3);
        ((Proxy) coll).getChangeTracker ().startTracking ();
        return coll;
    }

    @Test
    public void testIteratorRemoveReportsOnce ()
    {
        Class[] types = { List.class, LinkedList.class, Vector.class,
            Set.class, SortedSet.class };
        for (int i = 0; i < types.length; i++)
        {
            _calls.clear ();
            Collection coll = owned (types[i]);
            assertTrue (types[i].isInstance (coll));
            Iterator itr = coll.iterator ();
            itr.next ();
            // The order of elements depends on the proxy's backing type, so the first element is
            // read from a fresh iterator rather than assumed to be "a". It is read before
            // itr.remove, so it is the element itr.next returned.
            Object first = coll.iterator ().next ();
            itr.remove ();
            // One removal must give exactly one dirty followed by one removed with false, e.g.
            // "[dirty, removed a false]" when "a" comes first.
            assertEquals (types[i].getName (), "[dirty, removed " + first
                + " false]", _calls.toString ());
            assertEquals (1, coll.size ());
            assertEquals (types[i].getName (), "[" + first + "]",
                ((Proxy) coll).getChangeTracker ().getRemoved ().toString ());
        }
    }

    /**
     * The old Vector methods report to the owner like the list methods.
     */
    @Test
    public void testVectorLegacyMethods ()
    {
        // Trace: [a,b] becomes [a,b,c], then [d,a,b,c]; setElementAt logs the replaced d as
        // removed; removeElementAt drops e; removeElement drops c; add gives [f,a,b];
        // removeAllElements logs one dirty, then f, a and b in order.
        Vector vec = (Vector) owned (Vector.class);
        vec.addElement ("c");
        vec.insertElementAt ("d", 0);
        vec.setElementAt ("e", 0);
        vec.removeElementAt (0);
        vec.removeElement ("c");
        vec.add (0, "f");
        vec.removeAllElements ();
        assertEquals ("[dirty, dirty, dirty, removed d false, dirty, "
            + "removed e false, dirty, removed c false, dirty, dirty, "
            + "removed f false, removed a false, removed b false]",
            _calls.toString ());
        assertEquals (0, vec.size ());
    }

    @Test
    public void testMapViewsAndTypes ()
    {
        // A sorted map with String keys and Integer values, owned at field index 1.
        Map map = _mgr.newMapProxy (SortedMap.class, String.class,
            Integer.class, null, true);
        map.put ("a", Integer.valueOf (1));
        map.put ("b", Integer.valueOf (2));
        ((Proxy) map).setOwner (owner (), 1);
        ((Proxy) map).getChangeTracker ().startTracking ();
        // The key set is sorted, so this removes key "a". The log shows one dirty, then the key
        // with true and its value 1 with false.
        Iterator itr = map.keySet ().iterator ();
        itr.next ();
        itr.remove ();
        assertEquals ("[dirty, removed a true, removed 1 false]",
            _calls.toString ());
        // The tracker records the removed key, not its value.
        assertEquals ("[a]", ((Proxy) map).getChangeTracker ().getRemoved ().
            toString ());
        try
        {
            // The proxy was created with Integer values, so a String value must be refused.
            map.put ("c", "not an integer");
            fail ();
        }
        catch (UserException ue)
        {
        }
        try
        {
            // Creating a proxy of type Properties must fail, whatever the other arguments are.
            _mgr.newMapProxy (java.util.Properties.class, null, null, null,
                false);
            fail ();
        }
        catch (UserException ue)
        {
        }
    }
}
