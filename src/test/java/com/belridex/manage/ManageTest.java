/*
 * Tests the statistics management window, both locally and fed over a socket from a
 * ManagerServerImpl, along with how the server and client behave when they shut down. Server,
 * client and Swing each run on their own threads, so every wait polls against a deadline instead
 * of sleeping a fixed time. A test that needs a fresh port binds port 0, notes the number and
 * closes the socket before reusing it. waitForSeries finds a chart series in the "Management
 * Interface" frame, lastValue reads its latest point, and clientRunning scans thread stacks; the
 * @After method disposes every frame between tests.
 */
package com.belridex.manage;

import java.awt.Container;
import java.awt.Frame;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The statistics window, local and fed from a remote server (needs a
 * display).
 */
public class ManageTest
{
    /**
     * A watchable with one statistic.
     */
    static class Cache
        implements Watchable
    {
        /**
         * The short constructor sends only changed values, starting from 0, so setting 0 first
         * would send nothing.
         */
        final SimpleStatistic hits = new SimpleStatistic
            ("hits", "Cache Hits", "Count", this);

        public Collection getStatistics ()
        {
            return Collections.singletonList (hits);
        }

        /**
         * Accepts listeners and discards them; only the statistic notifies.
         */
        public boolean addListener (WatchableListener listener)
        {
            return true;
        }

        public boolean removeListener (WatchableListener listener)
        {
            return true;
        }

        public void clearListeners ()
        {
        }
    }

    /**
     * A watchable whose statistic, like itself, keeps the listeners it holds
     * in <code>held</code>.
     */
    static class Held
        implements Watchable
    {
        /**
         * Synchronized because server connection threads add and remove listeners while the test
         * thread reads the size.
         */
        final Set held = Collections.synchronizedSet (new HashSet ());
        /**
         * An anonymous subclass that records statistic listeners in the same held set.
         */
        final SimpleStatistic hits = new SimpleStatistic
            ("hits", "Cache Hits", "Count", this)
        {
            public boolean addListener (StatisticListener listener)
            {
                held.add (listener);
                return super.addListener (listener);
            }

            public boolean removeListener (StatisticListener listener)
            {
                held.remove (listener);
                return super.removeListener (listener);
            }
        };

        public Collection getStatistics ()
        {
            return Collections.singletonList (hits);
        }

        public boolean addListener (WatchableListener listener)
        {
            // Records watchable listeners too, so held counts the listeners that every connection
            // leaves on the watchable and on its statistic.
            return held.add (listener);
        }

        public boolean removeListener (WatchableListener listener)
        {
            return held.remove (listener);
        }

        public void clearListeners ()
        {
        }
    }

    @After
    public void disposeWindows ()
    {
        // dispose only: closing the window would call System.exit
        Frame[] frames = Frame.getFrames ();
        for (int i = 0; i < frames.length; i++)
            frames[i].dispose ();
    }

    @Test
    public void remoteToolShowsServerStatistics ()
        throws Exception
    {
        // Binds port 0 to get a free port number, then closes the socket so the server can bind
        // that port.
        ServerSocket free = new ServerSocket (0);
        int port = free.getLocalPort ();
        free.close ();

        Manager served = new Manager ();
        Cache cache = new Cache ();
        served.registerWatchable ("cache", cache);
        ManagerServerImpl server = new ManagerServerImpl (served, port, 0,
            "localhost");
        // The server runs on its own thread, and the sleep gives it time to bind before a client
        // connects.
        new Thread (server).start ();
        Thread.sleep (300);

        RemoteManagementTool.main (new String[]{ "-host", "localhost",
            "-port", String.valueOf (port) });
        // Waits up to 10 s for the tool window to show a tab for "cache".
        TimeSeries series = waitForSeries ("cache");

        // interest in the statistic reaches the server asynchronously
        for (int v = 1; v < 100 && series.getItemCount () == 0; v++)
        {
            // Distinct values, because a repeated value would be dropped by the changes-only
            // statistic; one is set every 100 ms until the series shows a point, for at most 99
            // tries.
            cache.hits.setValue (v);
            Thread.sleep (100);
        }
        // Once values are flowing, 1000 should reach the series within 5 s.
        cache.hits.setValue (1000);
        long end = System.currentTimeMillis () + 5000;
        while (lastValue (series) != 1000
            && System.currentTimeMillis () < end)
            Thread.sleep (50);
        assertEquals (1000, lastValue (series), 0);

        // once the server closes, the client stops reading
        server.close ();
        // Waits up to 5 s for every thread running ManagerClientImpl code to end.
        end = System.currentTimeMillis () + 5000;
        while (clientRunning () && System.currentTimeMillis () < end)
            Thread.sleep (100);
        assertFalse ("client still reading", clientRunning ());
    }

    @Test
    public void closedServerFreesItsPort ()
        throws Exception
    {
        ServerSocket free = new ServerSocket (0);
        int port = free.getLocalPort ();
        free.close ();

        // This server has no watchables; the test only checks how it shuts down.
        ManagerServerImpl server = new ManagerServerImpl (new Manager (),
            port, 0, "localhost");
        Thread t = new Thread (server);
        t.start ();
        Thread.sleep (300);
        server.close ();
        // The server thread should end within 5 s of close.
        t.join (5000);
        assertFalse (t.isAlive ());

        // a restart on the same port binds it
        new ServerSocket (port, 0, InetAddress.getByName ("localhost")).
            close ();
    }

    @Test
    public void closedConnectionLeavesNoListeners ()
        throws Exception
    {
        ServerSocket free = new ServerSocket (0);
        int port = free.getLocalPort ();
        free.close ();

        final Held cache = new Held ();
        // A manager that also records its listeners in cache.held, so one set sees the manager,
        // watchable and statistic listeners.
        Manager served = new Manager ()
        {
            public boolean addListener (ManagerListener listener)
            {
                cache.held.add (listener);
                return super.addListener (listener);
            }

            public boolean removeListener (ManagerListener listener)
            {
                cache.held.remove (listener);
                return super.removeListener (listener);
            }
        };
        served.registerWatchable ("cache", cache);
        ManagerServerImpl server = new ManagerServerImpl (served, port, 0,
            "localhost");
        new Thread (server).start ();
        Thread.sleep (300);

        Manager local = new Manager ();
        // The client mirrors the server's watchables into local under the same names.
        ManagerClientImpl client = new ManagerClientImpl (local, "localhost",
            port);
        new Thread (client).start ();
        long end = System.currentTimeMillis () + 5000;
        while (local.getWatchable ("cache") == null
            && System.currentTimeMillis () < end)
            Thread.sleep (50);
        Watchable remote = local.getWatchable ("cache");
        // Adding listeners to the local mirror should make the server register listeners of its
        // own on the served objects.
        remote.addListener (new WatchableListener ()
        {
            public void watchableChanged (WatchableEvent e)
            {
            }
        });
        ((Statistic) remote.getStatistics ().iterator ().next ()).addListener
            (new StatisticListener ()
            {
                public void statisticChanged (StatisticEvent e)
                {
                }
            });
        end = System.currentTimeMillis () + 5000;
        // Expects three: one on the manager, one on the watchable and one on the statistic.
        while (cache.held.size () < 3 && System.currentTimeMillis () < end)
            Thread.sleep (50);
        assertEquals (3, cache.held.size ());

        // the manager, statistic and watchable drop the connection's listeners
        client.close ();
        end = System.currentTimeMillis () + 5000;
        while (!cache.held.isEmpty () && System.currentTimeMillis () < end)
            Thread.sleep (50);
        // The server is closed only after the wait, so an emptied set shows that closing the
        // client alone removed the listeners.
        server.close ();
        // Set equality, so any leftover listener fails the test and is shown in the message.
        assertEquals (Collections.EMPTY_SET, cache.held);
    }

    @Test
    public void clientEndsOnUnexpectedObject ()
        throws Exception
    {
        // The test plays the server side itself.
        ServerSocket peer = new ServerSocket (0, 0,
            InetAddress.getByName ("localhost"));
        Thread t = new Thread (new ManagerClientImpl (new Manager (),
            "localhost", peer.getLocalPort ()));
        t.start ();
        Socket socket = peer.accept ();
        ObjectOutputStream out = new ObjectOutputStream
            (socket.getOutputStream ());
        // A Date, which is not an object the client expects from a server.
        out.writeObject (new Date ());
        out.flush ();
        t.join (5000);
        // Sampled before closing the socket, because closing it would end the read anyway and hide
        // a client that kept reading.
        boolean reading = t.isAlive ();
        socket.close ();
        peer.close ();
        assertFalse ("client still reading", reading);
    }

    @Test
    public void uiShowsLocalStatistics ()
        throws Exception
    {
        Manager manager = new Manager ();
        Cache cache = new Cache ();
        manager.registerWatchable ("local", cache);
        final ManagerUIImpl ui = new ManagerUIImpl ();
        ui.setManagerInstance (manager);
        ui.init ();
        // ui is a Runnable that builds and shows the window; it runs on the event thread.
        SwingUtilities.invokeAndWait (ui);

        TimeSeries series = waitForSeries ("local");
        // The series name is the watchable's name, ": " and the statistic's description.
        assertEquals ("local: Cache Hits", series.getName ());
        // SimpleStatistic calls its listeners on the calling thread, so the value is asserted
        // right away without polling.
        cache.hits.setValue (7);
        assertEquals (7, lastValue (series), 0);
    }

    /**
     * Wait for the management window to show a tab named
     * <code>watchable</code> and return its first series.
     */
    private static TimeSeries waitForSeries (String watchable)
        throws InterruptedException
    {
        // Polls every 100 ms for up to 10 s.
        long end = System.currentTimeMillis () + 10000;
        while (System.currentTimeMillis () < end)
        {
            Frame[] frames = Frame.getFrames ();
            for (int i = 0; i < frames.length; i++)
            {
                // Skips hidden frames and frames with any other title.
                if (!frames[i].isVisible ()
                    || !"Management Interface".equals (frames[i].getTitle ()))
                    continue;
                Container content = ((JFrame) frames[i]).getContentPane ();
                // The content pane's first child is the tab pane; each tab is a chart whose
                // dataset holds one series per statistic, and series 0 is the first.
                StatisticTabbedPane pane = (StatisticTabbedPane)
                    content.getComponent (0);
                int tab = pane.indexOfTab (watchable);
                if (tab >= 0)
                    return ((TimeSeriesCollection) ((ChartPanel) pane
                        .getComponentAt (tab)).getChart ().getXYPlot ()
                        .getDataset ()).getSeries (0);
            }
            Thread.sleep (100);
        }
        // fail throws, so the return below is only reached by the compiler.
        fail ("no tab " + watchable);
        return null;
    }

    private static double lastValue (TimeSeries series)
    {
        int n = series.getItemCount ();
        // NaN when the series is empty; since NaN != 1000, the wait loop in the remote test keeps
        // polling.
        return (n == 0) ? Double.NaN : series.getValue (n - 1).doubleValue ();
    }

    private static boolean clientRunning ()
    {
        // Ten spare slots, because threads may start between counting and enumerating, and
        // enumerate silently drops any that do not fit.
        Thread[] threads = new Thread[Thread.activeCount () + 10];
        int n = Thread.enumerate (threads);
        for (int i = 0; i < n; i++)
        {
            // A client thread is found by having a ManagerClientImpl frame anywhere on its stack.
            StackTraceElement[] stack = threads[i].getStackTrace ();
            for (int j = 0; j < stack.length; j++)
                if (stack[j].getClassName ().equals
                    (ManagerClientImpl.class.getName ()))
                    return true;
        }
        return false;
    }
}
