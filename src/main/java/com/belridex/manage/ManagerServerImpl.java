package com.belridex.manage;

import com.belridex.conf.Configuration;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.SimpleLog;

import serp.util.Localizer;

/**
 * The ManagerServerImpl instance serves the statistics of a Manager to
 * remote clients. <br>
 * The instance listens for Statistics and Events broadcast from its
 * contained Manager instance. It then forwards these events to all
 * established external connections.  <br>
 * Clients can then request specific Statistics for the application
 * to begin strreaming.  This can be accomplished via the additional
 * use of a StatReqDTO instance.
 *
 */
public class ManagerServerImpl
    implements ManagerServer
{
    private static final Localizer s_loc = Localizer.forPackage
        (ManagerServerImpl.class);

    private Log _log = null;
    private Manager _managerInstance = null;
    private int _port = 1234;
    private int _backlog = 0;
    private String _host = "localhost";
    private boolean _closeRequested = false;

    /**
     * One skeleton is added per accepted connection, and close() closes each of them. Entries are
     * never removed, so finished connections stay in the list.
     */
    private Collection _skeletons = new ArrayList();

    /**
     * Default constructor for use with Configurable API.
     *
     */
    public ManagerServerImpl()
    {
    }

    /**
     * @param managerInstance  Static Manager instance that this ManagerServer
     *             will serve and register for statistics
     * @param port The port number that this ManagerServer will listen on for
     *             connection requests
     * @param backlog  Requested maximum length of the queue of incoming
     *             connections
     * @param host Machine name that this ManagerServer will bind to.
     *
     */
    public ManagerServerImpl (Manager managerInstance, int port,
                              int backlog, String host)
    {
        _managerInstance = managerInstance;
        _port = port;
        _backlog = backlog;
        _host = host;
    }

    /**
     * Sets {@link Manager} instance to be monitored.
     *
     * Note:  All new connection requests will get statistics from the
     *        new Manager instance.
     */
    public void setManagerInstance(Manager managerInstance)
    {
        _managerInstance = managerInstance;
    }

    /**
     * Port number that this ManagerServer will listen for connection requests
     */
    public void setPort(int port)
    {
        _port = port;
    }

    public void setBacklog(int backlog)
    {
        _backlog = backlog;
    }

    public void setHost(String host)
    {
        _host = host;
    }

    public void close()
    {
        // Setting this flag stops the accept loop in run() within one accept timeout (1000 ms).
        // The open connections are then closed below.
        _closeRequested = true;
        
        // close each of the sockets
        for (Iterator i = _skeletons.iterator(); i.hasNext(); ) {
            ManagerSkeleton ms = (ManagerSkeleton) i.next();
            
            ms.close();
        }
    }

    public void setLog(Log log)
    {
        _log = log;
    }

    private Log getLog()
    {
        if (_log == null) {
            // Log is null
            _log = new SimpleLog ("com.belridex.Manage");
        }
        return _log;
    }

    public void setConfiguration(Configuration conf)
    {
        setLog(conf.getLog("com.belridex.Manage"));
    }

    public void startConfiguration()
    {
    }

    public void endConfiguration()
    {
    }

    /**
     * Called once registration is finalized.
     * This will cause the manager server to begin accepting connections.
     *
     */
    public void run()
    {
        // With no Manager there is nothing to serve, so no server socket is opened.
        if (_managerInstance == null) {
            // instance was never set
            getLog().error(s_loc.get("server-no-manager"));
            return;
        }

        ServerSocket server = null;
        try {
            InetAddress bindAddr = InetAddress.getByName(_host);
            // The server binds only to the address that _host resolves to. An unknown host or a
            // port already in use ends in the outer catch, and the failure is only logged.
            server = new ServerSocket(_port, _backlog, bindAddr);

            getLog().info(s_loc.get("server-started",
                _host,
                new Integer(_port).toString()));

            // accept() gives up after 1000 ms, so _closeRequested is re-checked at least once a
            // second even when no client connects.
            server.setSoTimeout(1000);

            while(!_closeRequested) {
                // A timeout from accept() is an IOException and is swallowed here. Any other
                // accept failure is swallowed too, so the loop keeps going until close().
                try {
                    Socket socket = server.accept();

                    // create a skeleton thread for this connection
                    ManagerSkeleton ms = new ManagerSkeleton(this, socket,
                                                             getLog());
                    ms.start();
                    _skeletons.add(ms);
                    getLog().info (s_loc.get("succeeded-accept"));
                } catch (IOException ioe) {
                    // This is okay.  Just means that server socket timed out.
                    // We expect that if close has been requested, this will
                    // be true.
                }
            }
        } catch (IOException e) {
            // failed to create server socket
            getLog().warn (s_loc.get("failed-server-socket"), e);
        } finally {
            if (server != null) {
                try {
                    server.close();
                } catch (IOException e) {
                    // don't care
                }
            }
        }
    }

    /*
     * Class that handles interaction with remote clients.
     *
     */
    public static class ManagerSkeleton
        extends Thread
    {
        private Socket socket;
        private ObjectInputStream ois;
        private ObjectOutputStream oos;
        private boolean closeRequested;
        private Log log;
        private final ManagerServerImpl server;
        // Each listener this connection added, mapped to what it was added to,
        // so that run() can remove them all when the connection ends.
        private final Map listeners = new HashMap();

        /**
         *
         * @param server   The enclosing server that this skeleton is
         *           associated with.
         * @param socket    Connection to the remote host that this skeleton
         *           will communicate with.
         * @param log   The log that this skeleton should write information to.
         */
        public ManagerSkeleton(ManagerServerImpl server, Socket socket,
			       Log log)
        {

            this.server = server;
            this.closeRequested = false;
            this.socket = socket;
            this.log = log;

            log.info (s_loc.get("skeleton-created",
                socket.getInetAddress().toString()));
        }

        public void close()
        {
            // The flag is set before the socket is closed. The exception that the blocked
            // readObject then throws is seen as expected and is not logged.
            closeRequested = true;
            try {
                socket.close();
                // Unblocks the pending read in run.
            } catch (IOException e) {
                // don't care
            }
        }

        /**
         * Make initial contact wit remote client.  This involves sending
         * a list of all support Watchables.  Upon receiving this list,
         * clients will then make requests for Statistics associated with
         * one or more of these Watchables.
         *
         */
        public void run()
        {

            try {
                // The output stream must be created before the input stream. The ObjectInputStream
                // constructor blocks until it reads the peer's stream header, so if both ends
                // built their input stream first, both would wait forever.
                oos = new ObjectOutputStream(socket.getOutputStream());
                ois = new ObjectInputStream(socket.getInputStream()) {
                    // Only the two request DTO classes may be resolved. Any other class name
                    // throws InvalidClassException, which is an IOException, so the outer catch
                    // ends this connection.
                    protected Class resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException
                    {
                        String cls = desc.getName();
                        if (!cls.equals(StatReqDTO.class.getName())
                            && !cls.equals(WatchReqDTO.class.getName()))
                            throw new InvalidClassException(cls,
                                "unexpected request type");
                        return super.resolveClass(desc);
                    }
                };

                // Send list of Watchables to Remote Client
                HashMap watchables = server._managerInstance.getWatchables();

                // These writes happen before any listener for this connection is registered.
                // Nothing else writes to oos yet, so no lock is taken here.
                for (Iterator i = watchables.entrySet().iterator();
                     i.hasNext(); ) {
                    Map.Entry entry = (Map.Entry)i.next();
                    String name = (String) entry.getKey();
                    Watchable watchable = (Watchable) entry.getValue();

                    // send skeleton version of Watchable
                    oos.writeObject(new WatchableDTO(name,watchable));
                    oos.flush();
                }

                // Register Manager listener so that new Watchable
                // registrations can be forwarded to this remote client
                ManagerListener ml = new RemoteManagerListener();
                listeners.put(ml, server._managerInstance);
                server._managerInstance.addListener(ml);

                // Remote Client should now make selective requests
                // for watchables that it would like to register interest in
                while (!closeRequested) {
                    try {
                        // This blocks until the client sends a request. close() unblocks it by
                        // closing the socket, which raises a SocketException.
                        Object o = ois.readObject();
                        if (o instanceof StatReqDTO) {
                            // Register interest in specific Statistic
                            // associated with a given Watchable
                            StatReqDTO statreq = (StatReqDTO) o;
                            // The map is re-read on every request, so Watchables registered after
                            // the initial list was sent can still be matched.
                            watchables =
                                server._managerInstance.getWatchables();

                            for(Iterator i = watchables.entrySet().iterator();
                                i.hasNext(); ) {
                                Map.Entry entry = (Map.Entry) i.next();
                                Watchable watchable = (Watchable)
                                    entry.getValue();
                                // Ids are server-side hashCode() values, the same ones
                                // StatisticDTO sends out as statId. A request whose ids match
                                // nothing is ignored without a reply. If two objects share a hash,
                                // the first in iteration order wins.
                                if (watchable.hashCode() ==
                                    statreq.getWatchableId()) {
                                    Collection stats = watchable.getStatistics();
                                    for (Iterator si = stats.iterator();
                                         si.hasNext(); ) {
                                        Statistic stat = (Statistic) si.next();
                                        if (stat.hashCode() ==
                                            statreq.getStatId()) {
                                            StatisticListener sl =
                                                new RemoteStatListener
                                                    (statreq.getWatchableId(),
                                                     statreq.getStatId());
                                            listeners.put(sl, stat);
                                            stat.addListener(sl);
                                            break;
                                        }
                                    }
                                    // The search stops at the first matching Watchable whether or
                                    // not one of its Statistics matched.
                                    break;
                                }
                            }
                        }
                        else if (o instanceof WatchReqDTO) {
                            // More interest in watchables
                            WatchReqDTO watchreq = (WatchReqDTO) o;
                            watchables = server._managerInstance.getWatchables();
                            for(Iterator i = watchables.entrySet().iterator();
                                i.hasNext(); ) {
                                Map.Entry entry = (Map.Entry) i.next();
                                Watchable watchable = (Watchable)
                                    entry.getValue();
                                if (watchable.hashCode() ==
                                    watchreq.getWatchableId()) {
                                    WatchableListener wl = new RemoteWatchListener
                                        (watchreq.getWatchableId());
                                    listeners.put(wl, watchable);
                                    watchable.addListener(wl);
                                    break;
                                }
                            }
                        }
                        else {
                            // invalid
                            server.getLog().warn(s_loc.get
                                ("invalid-type",o.getClass().toString()));
                        }
                    } catch (ClassNotFoundException e) {
                        // An unloadable request class is logged and reading continues with the
                        // next object.
                        server.getLog().warn(s_loc.get
                            ("invalid-type",e.toString()),e);
                    }
                }


            } catch (SocketException e) {
                // This is okay if we were expected this.
                if (!closeRequested) {
                    // Socket errors are logged only if they were not caused by close().
                    server.getLog().warn(s_loc.get
                                         ("server-conn-shutdown"), e);
                }
            } catch (IOException e) {
                // This is okay if we were expected this.
                if (!closeRequested) {
                    server.getLog().warn(s_loc.get
                                         ("server-conn-shutdown"), e);
                }
            } finally {
                for (Iterator i = listeners.entrySet().iterator();
                     i.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) i.next();
                    Object l = entry.getKey();
                    if (l instanceof ManagerListener)
                        ((Manager) entry.getValue()).removeListener
                            ((ManagerListener) l);
                    else if (l instanceof StatisticListener)
                        ((Statistic) entry.getValue()).removeListener
                            ((StatisticListener) l);
                    else
                        ((Watchable) entry.getValue()).removeListener
                            ((WatchableListener) l);
                }
            }
        }

        /**
         * Class that forwards information about new Watchables to remote clients
         */
        class RemoteManagerListener
            implements ManagerListener
        {
            /**
             * Called by Manager when a new Watchable is registered.
             *
             */
            public void watchableRegistered(ManagerEvent e)
            {
                try {
                    String name = e.getName();
                    Watchable watchable =
                        server._managerInstance.getWatchable(name);
		    // Listener callbacks run on other threads. Each later write locks oos so that two
		    // objects never interleave in the stream.
		    synchronized (oos) {
			oos.writeObject(new WatchableDTO(name,watchable));
			oos.flush();
		    }
                } catch (IOException ioe) {
                    // A failed send is logged and dropped. The Watchable is not sent again.
                    server.getLog().warn(s_loc.get
                        ("server-fail-sendwatch",e.getName()), ioe);
                }
            }
        }

        /*
         * Class that forwards information to remote clients about
         * stat value changes.
         *
         */
        class RemoteStatListener
            implements StatisticListener
        {
            /**
             * Both ids echo the ones the client sent in its StatReqDTO, so the client can route
             * each StatValueDTO to the right statistic.
             */
            private int watchableId;
            private int statId;

            /**
             * Called by ManagerServer when an interested client makes
             * a request for information about a specific statistic.
             *
             * @param watchableId    unique integer representing the
             *                  Watchable that the Statistic is
             *                  associated with
             * @param statId     unique integer representing the
             *                  Statistic
             *
             */
            RemoteStatListener(int watchableId, int statId)
            {
                this.watchableId = watchableId;
                this.statId = statId;
            }

            /**
             * Forwards new Statistic values to interested clients.
             *
             */
            public void statisticChanged(StatisticEvent e)
            {
                try {
		    synchronized (oos) {
			// Only the time and value are sent on each change. The client already holds the rest
			// of the Statistic.
			oos.writeObject(new StatValueDTO(watchableId, statId,
				    e.getTime(), e.getValue()));
			oos.flush();
		    }
                } catch (IOException ioe) {
                    server.getLog().warn(s_loc.get
                        ("server-fail-statupdate", e.getStatistic().getName()),
                        ioe);
                }
            }
        }

        class RemoteWatchListener
            implements WatchableListener
        {
            private int watchableId;
            RemoteWatchListener(int watchableId)
            {
                this.watchableId = watchableId;
            }

            public void watchableChanged(WatchableEvent e)
            {
                try {
		    synchronized (oos) {
			// A full StatisticDTO is sent, tagged with the Watchable id the client asked about in
			// its WatchReqDTO.
			oos.writeObject (new StatisticDTO(e.getStatistic(),
							  watchableId));
			oos.flush();
		    }
                } catch (IOException ioe) {
                    server.getLog().warn(s_loc.get
                        ("server-fail-statupdate", e.getStatistic().getName()),
                        ioe);
                }
            }
        }
    }
}
