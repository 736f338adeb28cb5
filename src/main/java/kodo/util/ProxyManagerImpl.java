/*
 * Copies arrays, collections, maps and dates, and creates the proxy for a field's declared type. A
 * proxy copies itself; any other collection or map is rebuilt reflectively and refilled, and a
 * failed reflective build gives null. To pick a proxy, the declared type is tested against the
 * proxy classes in a fixed order. The first class the type can hold wins, and an unmatched type
 * raises a UserException. No proxy is made for other types.
 */
package kodo.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;

import serp.util.Localizer;

/**
 * The default proxy manager. It proxies the standard collection, map and
 * date types; an interface type gets the plainest standard type that
 * fulfils it.
 */
public class ProxyManagerImpl
    implements ProxyManager
{
    private static final Localizer _loc = Localizer.forPackage
        (ProxyManagerImpl.class);

    public Object copyArray (Object orig)
    {
        if (orig == null)
            return null;
        // A shallow copy: the elements are copied, not the objects they refer to; primitive arrays
        // work as well.
        int len = Array.getLength (orig);
        Object copy = Array.newInstance (orig.getClass ().getComponentType (),
            len);
        System.arraycopy (orig, 0, copy, 0, len);
        return copy;
    }

    public Collection copyCollection (Collection orig)
    {
        if (orig == null)
            return null;
        // A proxy copies itself, so the copy is a plain collection with no owner.
        if (orig instanceof Proxy)
            return (Collection) ((Proxy) orig).copy (orig);
        Collection copy;
        try
        {
            // A sorted set is rebuilt through a constructor taking its comparator, so the copy
            // keeps the same order.
            if (orig instanceof SortedSet)
                copy = (Collection) orig.getClass ().getConstructor
                    (new Class[] { Comparator.class }).newInstance
                    (new Object[] { ((SortedSet) orig).comparator () });
            else
                copy = (Collection) orig.getClass ().newInstance ();
        }
        catch (Exception e)
        {
            // Any reflective failure, such as no matching public constructor, gives null rather
            // than an exception.
            return null;
        }
        // The new collection is filled after it is created, so the copy holds the same elements.
        copy.addAll (orig);
        return copy;
    }

    public Map copyMap (Map orig)
    {
        if (orig == null)
            return null;
        // Maps follow the same steps: a proxy copies itself, and any other map is rebuilt and
        // refilled.
        if (orig instanceof Proxy)
            return (Map) ((Proxy) orig).copy (orig);
        Map copy;
        try
        {
            // A sorted map is rebuilt with its comparator.
            if (orig instanceof SortedMap)
                copy = (Map) orig.getClass ().getConstructor
                    (new Class[] { Comparator.class }).newInstance
                    (new Object[] { ((SortedMap) orig).comparator () });
            else
                copy = (Map) orig.getClass ().newInstance ();
        }
        catch (Exception e)
        {
            return null;
        }
        copy.putAll (orig);
        return copy;
    }

    public Date copyDate (Date orig)
    {
        if (orig == null)
            return null;
        if (orig instanceof Proxy)
            return (Date) ((Proxy) orig).copy (orig);
        // A plain Date is cloned, which keeps its subclass.
        return (Date) orig.clone ();
    }

    /**
     * Copies proxies and values of the standard mutable types; null for
     * others.
     */
    public Object copyCustom (Object orig)
    {
        // Proxy is tested first because a proxy is also a Collection, Map or Date.
        if (orig instanceof Proxy)
            return ((Proxy) orig).copy (orig);
        if (orig instanceof Collection)
            return copyCollection ((Collection) orig);
        if (orig instanceof Map)
            return copyMap ((Map) orig);
        if (orig instanceof Date)
            return copyDate ((Date) orig);
        // Null input falls through every test and gives null.
        if (orig != null && orig.getClass ().isArray ())
            return copyArray (orig);
        return null;
    }

    /**
     * None: values of other types are not proxied.
     */
    public Proxy newCustomProxy (Object orig)
    {
        return null;
    }

    public Collection newCollectionProxy (Class type, Class elementType,
        Comparator comp, boolean trackChanges)
    {
        // A null type, or one any of these proxies can fill such as Collection, gets the first
        // class, so the order of these tests decides the choice.
        if (type == null || type.isAssignableFrom (ProxyArrayList.class))
            return new ProxyArrayList (elementType, trackChanges);
        if (type.isAssignableFrom (ProxyHashSet.class))
            return new ProxyHashSet (elementType, trackChanges);
        if (type.isAssignableFrom (ProxyTreeSet.class))
            return new ProxyTreeSet (elementType, comp, trackChanges);
        if (type.isAssignableFrom (ProxyLinkedList.class))
            return new ProxyLinkedList (elementType, trackChanges);
        if (type.isAssignableFrom (ProxyVector.class))
            return new ProxyVector (elementType, trackChanges);
        // No proxy class fits the type, so the caller is told so.
        throw new UserException (_loc.get ("no-proxy", type.getName ()));
    }

    public Map newMapProxy (Class type, Class keyType, Class valueType,
        Comparator comp, boolean trackChanges)
    {
        // Map or null gets a hash map; SortedMap fails this test, since HashMap is not sorted, and
        // gets the tree map below.
        if (type == null || type.isAssignableFrom (ProxyHashMap.class))
            return new ProxyHashMap (keyType, valueType, trackChanges);
        // Only the tree map uses the comparator.
        if (type.isAssignableFrom (ProxyTreeMap.class))
            return new ProxyTreeMap (keyType, valueType, comp, trackChanges);
        // Reached for Hashtable or Dictionary, which neither earlier class extends.
        if (type.isAssignableFrom (ProxyHashtable.class))
            return new ProxyHashtable (keyType, valueType, trackChanges);
        throw new UserException (_loc.get ("no-proxy", type.getName ()));
    }

    public Date newDateProxy (Class type)
    {
        // Date and its supertypes get a ProxyDate; a subclass such as java.sql.Timestamp throws.
        if (type == null || type.isAssignableFrom (ProxyDate.class))
            return new ProxyDate ();
        throw new UserException (_loc.get ("no-proxy", type.getName ()));
    }
}
