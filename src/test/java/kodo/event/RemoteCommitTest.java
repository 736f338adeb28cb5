/*
 * Checks remote commit events end to end. Each test builds two flat-file persistence manager
 * factories from provider strings, queues what each one's event manager hears, commits in A, and
 * expects B alone to hear each commit that changed something. setUp installs the test model loader
 * as the thread's context loader and tearDown restores it after closing both factories. The JMS
 * test runs an in-VM ActiveMQ broker found through JNDI system properties, which it restores
 * afterwards. The TCP read test also writes a hand-made message to B's port to show that a class
 * outside the provider's allowed set never reaches a listener.
 */
package kodo.event;

import java.io.BufferedOutputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import kodo.conf.TestLicense;
import kodo.enhance.TestModel;
import kodo.flatfile.FlatFileConfigurationImpl;
import kodo.flatfile.FlatFilePersistenceManagerFactory;
import kodo.jdbc.TestDB;

import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * A commit in one factory reaches the remote commit listeners of
 * another, through each provider: one JVM, TCP on loopback and JMS.
 */
public class RemoteCommitTest
{
    /**
     * The caller's context loader, saved so tearDown can put it back.
     */
    private ClassLoader _context;
    private PersistenceManagerFactory _pmfA;
    private PersistenceManagerFactory _pmfB;

    @Before
    public void setUp ()
        throws Exception
    {
        _context = Thread.currentThread ().getContextClassLoader ();
        Thread.currentThread ().setContextClassLoader (TestModel.loader ());
    }

    @After
    public void tearDown ()
    {
        // A test can fail before either factory is built, so each one may still be null.
        if (_pmfA != null)
            _pmfA.close ();
        if (_pmfB != null)
            _pmfB.close ();
        Thread.currentThread ().setContextClassLoader (_context);
    }

    @Test
    public void testSingleJVM ()
        throws Exception
    {
        roundTrip ("sjvm", "sjvm");
    }

    @Test
    public void testTCP ()
        throws Exception
    {
        int a = freePort ();
        int b = freePort ();
        // both name every member, the sender too: it must skip its own
        String addrs = "Addresses=127.0.0.1:" + a + ";127.0.0.1:" + b;
        roundTrip ("tcp(Port=" + a + ", " + addrs + ")",
            "tcp(Port=" + b + ", " + addrs + ")");
    }

    /**
     * Over TCP an application id is heard, but not a message that holds an
     * object of a class that no provider sends.
     */
    @Test
    public void testTCPReadsOnlyWhatIsSent ()
        throws Exception
    {
        // A loader for the model package whose Project class is built below; it replaces the
        // default test loader for this test.
        ClassLoader loader = TestModel.loader ("kodo.jdbcmodel", TestDB.MODEL);
        Thread.currentThread ().setContextClassLoader (loader);
        int a = freePort ();
        int b = freePort ();
        // A sends only to B's port, while B names no addresses and so only listens.
        _pmfA = newFactory ("tcp(Port=" + a + ", Addresses=127.0.0.1:" + b
            + ")");
        _pmfB = newFactory ("tcp(Port=" + b + ")");
        BlockingQueue heard = listen (_pmfB);

        // Built by reflection because Project is only visible through that loader.
        Object project = Class.forName ("kodo.jdbcmodel.Project", true,
            loader).getConstructor (new Class[] { int.class, String.class }).
            newInstance (new Object[] { new Integer (7), "Plan" });
        PersistenceManager pm = _pmfA.getPersistenceManager ();
        pm.currentTransaction ().begin ();
        pm.makePersistent (project);
        pm.currentTransaction ().commit ();
        // The id B hears is the committed object's id, so the class of that id passes the
        // provider's allowed-class check.
        assertTrue (next (heard).getAddedObjectIds ().contains
            (pm.getObjectId (project)));
        pm.close ();

        Socket socket = new Socket ("127.0.0.1", b);
        try
        {
            ObjectOutputStream out = new ObjectOutputStream
                (new BufferedOutputStream (socket.getOutputStream ()));
            // A message shaped like the provider's own, a string followed by an event, but whose
            // first collection holds a java.net.URL. URL is not in the provider's allowed list, so
            // reading it is refused.
            out.writeObject (new Object[] { "other", new RemoteCommitEvent
                (Collections.singleton (new URL ("http://localhost/")), null,
                null, null) });
            out.flush ();
            // Nothing should reach B's listener within 1 s.
            assertNull (heard.poll (1, TimeUnit.SECONDS));
        }
        finally
        {
            socket.close ();
        }
    }

    @Test
    public void testJMS ()
        throws Exception
    {
        BrokerService broker = new BrokerService ();
        broker.setBrokerName ("kodo-test");
        broker.setPersistent (false);
        broker.setUseJmx (false);
        broker.start ();
        // setProperty returns the previous value, kept here so it can be restored.
        String factory = System.setProperty ("java.naming.factory.initial",
            "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
        String url = System.setProperty ("java.naming.provider.url",
            "vm://kodo-test?create=false");
        try
        {
            // The dynamicTopics/ prefix makes the ActiveMQ JNDI context create the topic on
            // lookup; both factories use the same string.
            String jms = "jms(Topic=dynamicTopics/KodoCommit, "
                + "TopicConnectionFactory=TopicConnectionFactory)";
            roundTrip (jms, jms);
        }
        finally
        {
            // The factories are closed before the broker stops, and the fields are nulled so the
            // @After call does not close them again.
            tearDown ();
            _pmfA = _pmfB = null;
            restore ("java.naming.factory.initial", factory);
            restore ("java.naming.provider.url", url);
            broker.stop ();
        }
    }

    /**
     * Add, change (after a rollback that sends nothing) and delete an
     * object in factory A; factory B hears each commit that changed
     * something, A none.
     */
    private void roundTrip (String providerA, String providerB)
        throws Exception
    {
        _pmfA = newFactory (providerA);
        _pmfB = newFactory (providerB);
        BlockingQueue heardA = listen (_pmfA);
        BlockingQueue heardB = listen (_pmfB);

        Class type = TestModel.type ("Company");
        Object company = type.getConstructor (new Class[] { String.class }).
            newInstance (new Object[] { "Acme" });
        PersistenceManager pm = _pmfA.getPersistenceManager ();
        pm.currentTransaction ().begin ();
        pm.makePersistent (company);
        pm.currentTransaction ().commit ();
        Object oid = pm.getObjectId (company);

        // The first event reports the added id and the company's class, with no updates.
        RemoteCommitEvent evt = next (heardB);
        assertTrue (evt.getAddedObjectIds ().contains (oid));
        assertTrue (evt.getUpdatedObjectIds ().isEmpty ());
        assertTrue (evt.getChangedClassNames ().contains (type.getName ()));

        pm.currentTransaction ().begin ();
        // A change that is rolled back; the next event must be the committed rename, showing that
        // the rollback sent nothing.
        type.getMethod ("setName", new Class[] { String.class }).invoke
            (company, new Object[] { "Rolled back" });
        pm.currentTransaction ().rollback ();
        pm.currentTransaction ().begin ();
        type.getMethod ("setName", new Class[] { String.class }).invoke
            (company, new Object[] { "Acme Two" });
        pm.currentTransaction ().commit ();

        evt = next (heardB);
        // Exactly one updated id, the company's.
        assertEquals (1, evt.getUpdatedObjectIds ().size ());
        assertTrue (evt.getUpdatedObjectIds ().contains (oid));
        assertTrue (evt.getAddedObjectIds ().isEmpty ());

        // a commit that changes nothing sends nothing
        pm.currentTransaction ().begin ();
        // An empty commit; if it sent an event, the event read after the delete below would not be
        // the delete.
        pm.currentTransaction ().commit ();
        pm.currentTransaction ().begin ();
        pm.deletePersistent (company);
        pm.currentTransaction ().commit ();
        pm.close ();

        evt = next (heardB);
        assertTrue (evt.getDeletedObjectIds ().contains (oid));
        // No extra event for B within 300 ms.
        assertNull (heardB.poll (300, TimeUnit.MILLISECONDS));
        // Checked last, after B has heard all three commits, so A has had time to wrongly hear its
        // own.
        assertTrue (heardA.isEmpty ());
    }

    private static PersistenceManagerFactory newFactory (String provider)
        throws Exception
    {
        FlatFileConfigurationImpl conf = new FlatFileConfigurationImpl ();
        // A temporary directory serves as the flat-file store.
        conf.setConnectionURL (TestModel.tempDir ("remote").getPath ());
        conf.setRemoteCommitProvider (provider);
        TestLicense.grant (conf);
        return FlatFilePersistenceManagerFactory.getPersistenceManagerFactory
            (conf);
    }

    /**
     * Register a listener on the factory's event manager that queues
     * what it hears.
     */
    private static BlockingQueue listen (PersistenceManagerFactory pmf)
    {
        // Unbounded. afterCommit runs on the provider's thread, and the queue hands each event to
        // the test thread.
        final BlockingQueue heard = new LinkedBlockingQueue ();
        ((FlatFilePersistenceManagerFactory) pmf).getConfiguration ().
            getRemoteCommitEventManager ().registerListener
            (new RemoteCommitListener ()
            {
                public void afterCommit (RemoteCommitEvent evt)
                {
                    heard.add (evt);
                }

                public void close ()
                {
                }
            });
        return heard;
    }

    private static RemoteCommitEvent next (BlockingQueue heard)
        throws InterruptedException
    {
        // Waits up to 10 s for the next event, and fails with a message if none comes.
        RemoteCommitEvent evt = (RemoteCommitEvent) heard.poll (10,
            TimeUnit.SECONDS);
        assertNotNull ("no remote commit event", evt);
        return evt;
    }

    private static int freePort ()
        throws Exception
    {
        // Port 0 picks a free port; the socket is closed so the provider can bind that port.
        ServerSocket socket = new ServerSocket (0);
        try
        {
            return socket.getLocalPort ();
        }
        finally
        {
            socket.close ();
        }
    }

    private static void restore (String key, String val)
    {
        // A null means the property was unset before, and System.setProperty rejects a null value,
        // so it is cleared instead.
        if (val == null)
            System.clearProperty (key);
        else
            System.setProperty (key, val);
    }
}
