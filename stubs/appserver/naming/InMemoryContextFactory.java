// Stand-in for the application server's JNDI (its InitialContextFactory and naming Context), which no test run has.
package appserver.naming;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

/**
 * Hands out contexts over one flat in-memory map of names, shared by the
 * whole JVM. Set <code>java.naming.factory.initial</code> to this class.
 */
public class InMemoryContextFactory
    implements InitialContextFactory
{
    private static final Map _bindings = new HashMap ();

    public Context getInitialContext (Hashtable env)
    {
        return new InMemoryContext (env);
    }

    /**
     * A context whose names are plain strings in the shared map.
     */
    private static class InMemoryContext
        implements Context
    {
        private final Hashtable _env;

        private InMemoryContext (Hashtable env)
        {
            _env = (env == null) ? new Hashtable () : (Hashtable) env.clone ();
        }

        public Object lookup (String name)
            throws NamingException
        {
            // An empty name gives this same context object, whereas the Context contract asks for
            // a new instance of it.
            if (name.length () == 0)
                return this;
            synchronized (_bindings)
            {
                if (!_bindings.containsKey (name))
                    throw new NameNotFoundException (name);
                return _bindings.get (name);
            }
        }

        public Object lookup (Name name)
            throws NamingException
        {
            return lookup (name.toString ());
        }

        public void bind (String name, Object obj)
            throws NamingException
        {
            synchronized (_bindings)
            {
                if (_bindings.containsKey (name))
                    throw new NameAlreadyBoundException (name);
                _bindings.put (name, obj);
            }
        }

        public void bind (Name name, Object obj)
            throws NamingException
        {
            bind (name.toString (), obj);
        }

        public void rebind (String name, Object obj)
        {
            synchronized (_bindings)
            {
                _bindings.put (name, obj);
            }
        }

        public void rebind (Name name, Object obj)
        {
            rebind (name.toString (), obj);
        }

        public void unbind (String name)
        {
            synchronized (_bindings)
            {
                _bindings.remove (name);
            }
        }

        public void unbind (Name name)
        {
            unbind (name.toString ());
        }

        public void rename (String oldName, String newName)
            throws NamingException
        {
            synchronized (_bindings)
            {
                Object obj = lookup (oldName);
                bind (newName, obj);
                _bindings.remove (oldName);
            }
        }

        public void rename (Name oldName, Name newName)
            throws NamingException
        {
            rename (oldName.toString (), newName.toString ());
        }

        public NamingEnumeration list (String name)
            throws NamingException
        {
            // Listing, subcontexts and name parsers are not offered here and throw
            // OperationNotSupportedException, unlike a full naming service. A name containing
            // slashes is kept as one flat key in the shared map.
            throw new OperationNotSupportedException ("list");
        }

        public NamingEnumeration list (Name name)
            throws NamingException
        {
            throw new OperationNotSupportedException ("list");
        }

        public NamingEnumeration listBindings (String name)
            throws NamingException
        {
            throw new OperationNotSupportedException ("listBindings");
        }

        public NamingEnumeration listBindings (Name name)
            throws NamingException
        {
            throw new OperationNotSupportedException ("listBindings");
        }

        public void destroySubcontext (String name)
            throws NamingException
        {
            throw new OperationNotSupportedException ("destroySubcontext");
        }

        public void destroySubcontext (Name name)
            throws NamingException
        {
            throw new OperationNotSupportedException ("destroySubcontext");
        }

        public Context createSubcontext (String name)
            throws NamingException
        {
            throw new OperationNotSupportedException ("createSubcontext");
        }

        public Context createSubcontext (Name name)
            throws NamingException
        {
            throw new OperationNotSupportedException ("createSubcontext");
        }

        public Object lookupLink (String name)
            throws NamingException
        {
            // No links are resolved: lookupLink is a plain lookup.
            return lookup (name);
        }

        public Object lookupLink (Name name)
            throws NamingException
        {
            return lookup (name);
        }

        public NameParser getNameParser (String name)
            throws NamingException
        {
            throw new OperationNotSupportedException ("getNameParser");
        }

        public NameParser getNameParser (Name name)
            throws NamingException
        {
            throw new OperationNotSupportedException ("getNameParser");
        }

        public String composeName (String name, String prefix)
        {
            return (prefix.length () == 0) ? name : prefix + "/" + name;
        }

        public Name composeName (Name name, Name prefix)
            throws NamingException
        {
            return ((Name) prefix.clone ()).addAll (name);
        }

        public Object addToEnvironment (String prop, Object val)
        {
            return _env.put (prop, val);
        }

        public Object removeFromEnvironment (String prop)
        {
            return _env.remove (prop);
        }

        public Hashtable getEnvironment ()
        {
            return (Hashtable) _env.clone ();
        }

        public void close ()
        {
        }

        public String getNameInNamespace ()
        {
            return "";
        }
    }
}
