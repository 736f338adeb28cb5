/*
 * Starts a flat-file persistence manager factory with the data cache on and a management setting,
 * then checks from outside that the management side came up. The evidence is a socket to the
 * server port, a remote Manager receiving the cache's hit statistic, or a visible management
 * window. Each check polls with short sleeps instead of expecting the result at once. setUp swaps
 * the thread's context loader for the model loader, and tearDown closes the factory and restores
 * the old loader.
 */
package kodo.manage;

import com.belridex.manage.Manager;
import com.belridex.manage.ManagerClientImpl;
import com.belridex.manage.Statistic;
import com.belridex.manage.StatisticEvent;
import com.belridex.manage.StatisticListener;
import com.belridex.manage.Watchable;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jdo.PersistenceManager;

import kodo.conf.TestLicense;
import kodo.enhance.TestModel;
import kodo.flatfile.FlatFileConfigurationImpl;
import kodo.flatfile.FlatFilePersistenceManagerFactory;
import kodo.runtime.KodoPersistenceManagerFactory;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The management server starts when the factory freezes, the data
 * cache's hit statistic reaches a remote management client, and the
 * management window opens.
 */
public class ManagementTest
{
    /**
     * The context class loader in place before setUp, which tearDown puts back.
     */
    private ClassLoader _ctx;
    /**
     * The factory under test; each test sets it, and tearDown closes it when it is present.
     */
    private KodoPersistenceManagerFactory _pmf;

    @Before
    public void setUp ()
        throws Exception
    {
        _ctx = Thread.currentThread ().getContextClassLoader ();
        Thread.currentThread ().setContextClassLoader (TestModel.loader ());
    }

    @After
    public void tearDown ()
    {
        if (_pmf != null)
            _pmf.close ();
        Thread.currentThread ().setContextClassLoader (_ctx);
    }

    @Test
    public void testCacheStatisticsReachRemoteTool ()
        throws Exception
    {
        // Binding port 0 yields a free port number, and the socket is closed at once so the
        // management server can bind that port.
        ServerSocket probe = new ServerSocket (0);
        int port = probe.getLocalPort ();
        probe.close ();
        FlatFileConfigurationImpl conf = config ("server");
        conf.setManagementServer ("true(Port=" + port + ", Host=127.0.0.1)");
        _pmf = FlatFilePersistenceManagerFactory.getPersistenceManagerFactory
            (conf);

        // the factory is frozen, so the server listens
        Socket socket = null;
        // Up to 50 tries 100 ms apart, about five seconds, for the server to accept a connection.
        for (int i = 0; socket == null && i < 50; i++)
        {
            try
            {
                socket = new Socket ("127.0.0.1", port);
            }
            catch (Exception e)
            {
                Thread.sleep (100);
            }
        }
        assertNotNull ("management server not started", socket);
        socket.close ();

        // An object is stored before the client connects, so there is something to read back
        // through the cache.
        Object oid = persist ();
        Manager remote = new Manager ();
        ManagerClientImpl client = new ManagerClientImpl (remote, "127.0.0.1",
            port);
        // The client runs on its own thread, and the finally block closes it whatever the
        // assertions do.
        new Thread (client).start ();
        try
        {
            Watchable cache = null;
            // Waits up to five seconds for the remote Manager to see the watchable named
            // "DataCache.default".
            for (int i = 0; cache == null && i < 50; i++)
            {
                Thread.sleep (100);
                cache = remote.getWatchable ("DataCache.default");
            }
            assertNotNull ("cache not registered", cache);

            // The listener only queues each value, so the test thread can wait on the queue with a
            // timeout.
            final BlockingQueue hits = new LinkedBlockingQueue ();
            for (Iterator itr = cache.getStatistics ().iterator ();
                itr.hasNext ();)
            {
                Statistic stat = (Statistic) itr.next ();
                if (stat.getName ().equals ("cache.hits"))
                    stat.addListener (new StatisticListener ()
                    {
                        public void statisticChanged (StatisticEvent e)
                        {
                            hits.add (new Double (e.getValue ()));
                        }
                    });
            }

            // each read in a new manager is a cache hit that is sent on
            Double value = null;
            // Up to 20 rounds, each reading oid in a new manager and then waiting 250 ms for a
            // queued hit value.
            for (int i = 0; value == null && i < 20; i++)
            {
                PersistenceManager pm = _pmf.getPersistenceManager ();
                pm.getObjectById (oid, false);
                pm.close ();
                value = (Double) hits.poll (250, TimeUnit.MILLISECONDS);
            }
            assertNotNull ("no hit statistic received", value);
            // The first value taken from the queue must equal the local default data cache's hit
            // count, compared as an int.
            assertEquals (_pmf.getConfiguration ().getDataCacheManager ().
                getDataCache (null, false, true).getHitCount (),
                value.intValue ());
        }
        finally
        {
            client.close ();
        }
    }

    @Test
    public void testManagementWindow ()
        throws Exception
    {
        // The test is skipped where no display is available.
        Assume.assumeFalse (GraphicsEnvironment.isHeadless ());
        FlatFileConfigurationImpl conf = config ("gui");
        conf.setManagementUI ("gui");
        _pmf = FlatFilePersistenceManagerFactory.getPersistenceManagerFactory
            (conf);
        persist ();

        Frame window = null;
        // Polls all frames for up to five seconds for a visible one titled "Management Interface".
        for (int i = 0; window == null && i < 50; i++)
        {
            Thread.sleep (100);
            Frame[] frames = Frame.getFrames ();
            for (int j = 0; j < frames.length; j++)
                if (frames[j].isVisible ()
                    && "Management Interface".equals (frames[j].getTitle ()))
                    window = frames[j];
        }
        assertNotNull ("management window not shown", window);
        window.dispose ();
    }

    private FlatFileConfigurationImpl config (String dir)
        throws Exception
    {
        // Each test gets its own temporary directory as the flat-file store, with the test licence
        // granted and the data cache on.
        FlatFileConfigurationImpl conf = new FlatFileConfigurationImpl ();
        TestLicense.grant (conf);
        conf.setConnectionURL (TestModel.tempDir (dir).getPath ());
        conf.setDataCache ("true");
        return conf;
    }

    private Object persist ()
        throws Exception
    {
        PersistenceManager pm = _pmf.getPersistenceManager ();
        pm.currentTransaction ().begin ();
        // Company is built by reflection because it comes from the model loader; the object id is
        // read after commit and returned for later reads.
        Object c = TestModel.type ("Company").getConstructor (new Class[]
            { String.class }).newInstance (new Object[]{ "Acme" });
        pm.makePersistent (c);
        pm.currentTransaction ().commit ();
        Object oid = pm.getObjectId (c);
        pm.close ();
        return oid;
    }
}
