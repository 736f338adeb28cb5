/*
 * Tests the data cache and query cache of flat-file factories. It covers reads served from the
 * cache, query results dropped when a commit changes their class, eviction after a commit through
 * another factory, timeout expiry of objects and of query results, a zero-size query cache, and a
 * Tangosol-backed cache. Each test runs with the thread's context loader set to the test model's
 * loader and restored afterwards, and builds its factories through the factory helper.
 */
package kodo.datacache;

import com.belridex.conf.Configurations;
import com.tangosol.net.CacheFactory;

import java.io.File;
import java.util.Collection;

import javax.jdo.PersistenceManager;
import javax.jdo.Query;

import kodo.conf.TestLicense;
import kodo.enhance.TestModel;
import kodo.flatfile.FlatFileConfigurationImpl;
import kodo.flatfile.FlatFilePersistenceManagerFactory;
import kodo.query.KodoQuery;
import kodo.runtime.KodoPersistenceManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The data cache and the query cache over a flat-file store, cache
 * expiry, and the Tangosol cache as a one-member cluster on loopback.
 */
public class DataCacheTest
{
    private ClassLoader _ctx;
    private Class _company;

    @Before
    public void setUp ()
        throws Exception
    {
        _ctx = Thread.currentThread ().getContextClassLoader ();
        // The model classes come from TestModel's loader, so that loader is made the context
        // loader for lookups that go through the thread.
        Thread.currentThread ().setContextClassLoader (TestModel.loader ());
        _company = TestModel.type ("Company");
    }

    @After
    public void tearDown ()
    {
        Thread.currentThread ().setContextClassLoader (_ctx);
    }

    @Test
    public void testCachesServeReadsAndFollowCommits ()
        throws Exception
    {
        File dir = TestModel.tempDir ("cache");
        KodoPersistenceManagerFactory a = factory (dir, "true", -1);
        try
        {
            Object oid = persist (a, "Acme");
            DataCacheManager dcm = a.getConfiguration ().getDataCacheManager ();
            DataCache cache = dcm.getDataCache (null, false, true);
            // The commit in persist has already put the new object into the cache.
            assertTrue (cache.containsKey (oid));

            // a second manager reads the name from the cache
            int hits = cache.getHitCount ();
            PersistenceManager pm = a.getPersistenceManager ();
            assertEquals ("Acme", name (pm.getObjectById (oid, false)));
            // Loading by id in a new manager counts exactly one cache hit.
            assertEquals (hits + 1, cache.getHitCount ());

            // a query result is kept until a commit changes its class
            Query q = pm.newQuery (_company, "name == \"Acme\"");
            assertEquals (1, ((Collection) q.execute ()).size ());
            QueryCacheImpl qc = (QueryCacheImpl) dcm.getQueryCache ();
            assertEquals (1, qc.getCacheMap ().size ());
            pm.close ();

            rename (a, oid, "Acme2");
            // Renaming a Company empties the query cache, because the cached result was over that
            // class.
            assertEquals (0, qc.getCacheMap ().size ());
            pm = a.getPersistenceManager ();
            hits = cache.getHitCount ();
            assertEquals ("Acme2", name (pm.getObjectById (oid, false)));
            assertEquals (hits + 1, cache.getHitCount ());
            pm.close ();

            // a commit through another factory evicts the object here
            KodoPersistenceManagerFactory b = factory (dir, "false", -1);
            try
            {
                rename (b, oid, "Acme3");
            }
            finally
            {
                b.close ();
            }
            assertFalse (cache.containsKey (oid));
        }
        finally
        {
            a.close ();
        }
    }

    @Test
    public void testTimeoutExpires ()
        throws Exception
    {
        KodoPersistenceManagerFactory a = factory (TestModel.tempDir
            ("timeout"), "true", 100);
        try
        {
            Object oid = persist (a, "Acme");
            DataCache cache = a.getConfiguration ().getDataCacheManager ().
                getDataCache (null, false, true);
            assertTrue (cache.containsKey (oid));
            Thread.sleep (300);
            assertFalse (cache.containsKey (oid));

            PersistenceManager pm = a.getPersistenceManager ();
            assertEquals ("Acme", name (pm.getObjectById (oid, false)));
            pm.close ();
            // Reloading after expiry puts the object back into the cache.
            assertTrue (cache.containsKey (oid));
        }
        finally
        {
            a.close ();
        }
    }

    @Test
    public void testQueryResultExpiresWithSubclassTimeout ()
        throws Exception
    {
        KodoPersistenceManagerFactory a = factory (TestModel.tempDir
            ("subtimeout"), "true", -1);
        try
        {
            // The timeout is set only on the subclass Employee, yet the query on Person expires
            // with it. So a query result expires by the shortest timeout among the types it
            // covers.
            a.getConfiguration ().getMetaDataRepository ().getMetaData
                (TestModel.type ("Employee"), null, true).
                setDataCacheTimeout (100);
            PersistenceManager pm = a.getPersistenceManager ();
            Query q = pm.newQuery (TestModel.type ("Person"));
            ((Collection) q.execute ()).size ();
            QueryCache qc = a.getConfiguration ().getDataCacheManager ().
                getQueryCache ();
            // A key built from the same query with no parameters finds the cached result.
            QueryKey key = new QueryKey ((KodoQuery) q, new Object[0]);
            assertNotNull (qc.get (key));
            Thread.sleep (300);
            assertNull (qc.get (key));
            pm.close ();
        }
        finally
        {
            a.close ();
        }
    }

    @Test
    public void testQueryCacheOfSizeZeroKeepsNoSoftReferences ()
    {
        QueryCacheImpl qc = (QueryCacheImpl) Configurations.createInstance
            (QueryCacheImpl.class.getName (), "CacheSize=0",
            new FlatFileConfigurationImpl (), null);
        // A cache size of 0 in the plugin string turns off soft references in the cache map.
        assertFalse (qc.getCacheMap ().getKeepSoftReferences ());
    }

    @Test
    public void testTangosolCache ()
        throws Exception
    {
        // These Coherence system properties keep the cluster on loopback with a zero TTL and quiet
        // logging, and store the data locally in this member.
        System.setProperty ("coherence.cluster", "kodo-datacache-test");
        System.setProperty ("coherence.localhost", "127.0.0.1");
        System.setProperty ("coherence.wka", "127.0.0.1");
        System.setProperty ("coherence.ttl", "0");
        System.setProperty ("coherence.log.level", "1");
        System.setProperty ("coherence.profile", "thin");
        System.setProperty ("coherence.distributed.localstorage", "true");
        KodoPersistenceManagerFactory a = factory (TestModel.tempDir
            ("tangosol"), "tangosol(TangosolCacheName=kodo-test)", -1);
        try
        {
            Object oid = persist (a, "Acme");
            DataCache cache = a.getConfiguration ().getDataCacheManager ().
                getDataCache (null, false, true);
            // The configured cache wraps a delegate, and that delegate exposes the Tangosol map,
            // which must hold the new object.
            TangosolCache tc = (TangosolCache) ((DelegatingDataCache) cache).
                getDelegate ();
            assertTrue (tc.getTangosolCache ().containsKey (oid));

            PersistenceManager pm = a.getPersistenceManager ();
            assertEquals ("Acme", name (pm.getObjectById (oid, false)));
            // Exactly one hit, counted on the wrapper.
            assertEquals (1, cache.getHitCount ());
            pm.close ();
        }
        finally
        {
            a.close ();
            // Shuts down the Coherence cluster so it does not carry over into later tests.
            CacheFactory.shutdown ();
        }
    }

    /**
     * A licensed flat-file factory in the given directory, sending its
     * commits to the other factories of this JVM.
     */
    private KodoPersistenceManagerFactory factory (File dir, String cache,
        int timeout)
    {
        // TestLicense.grant sets a license that passes every check, so the factory runs without a
        // real key.
        FlatFileConfigurationImpl conf = new FlatFileConfigurationImpl ();
        TestLicense.grant (conf);
        conf.setConnectionURL (dir.getPath ());
        conf.setDataCache (cache);
        conf.setDataCacheTimeout (timeout);
        conf.setRemoteCommitProvider ("sjvm");
        return FlatFilePersistenceManagerFactory.getPersistenceManagerFactory
            (conf);
    }

    private Object persist (KodoPersistenceManagerFactory pmf, String name)
        throws Exception
    {
        PersistenceManager pm = pmf.getPersistenceManager ();
        pm.currentTransaction ().begin ();
        // The model class is built by reflection through its String constructor, because it is
        // loaded by TestModel's loader rather than linked at compile time.
        Object c = _company.getConstructor (new Class[]{ String.class }).
            newInstance (new Object[]{ name });
        pm.makePersistent (c);
        pm.currentTransaction ().commit ();
        Object oid = pm.getObjectId (c);
        pm.close ();
        return oid;
    }

    private void rename (KodoPersistenceManagerFactory pmf, Object oid,
        String name)
        throws Exception
    {
        PersistenceManager pm = pmf.getPersistenceManager ();
        try
        {
            pm.currentTransaction ().begin ();
            _company.getMethod ("setName", new Class[]{ String.class }).
                invoke (pm.getObjectById (oid, true), new Object[]{ name });
            pm.currentTransaction ().commit ();
        }
        finally
        {
            // If commit failed, the transaction is still active, so it is rolled back before the
            // manager is closed.
            if (pm.currentTransaction ().isActive ())
                pm.currentTransaction ().rollback ();
            pm.close ();
        }
    }

    private String name (Object company)
        throws Exception
    {
        return (String) _company.getMethod ("getName", new Class[0]).invoke
            (company, new Object[0]);
    }
}
