package com.belridex.manage;

import com.belridex.conf.Configuration;

import java.io.EOFException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.SimpleLog;

import serp.util.Localizer;

/**
 * Class to create a local <code>Manager</code> with a stub for all
 * the <code>Watchable</code> objects that interest this client.
 * This allows a client to use a <code>Manager</code> as normal, yet
 * get its data from a remote <code>Manager</code>. 
 */
public class ManagerClientImpl
    implements ManagerClient
{
    private static final Localizer s_loc =
        Localizer.forPackage (ManagerClientImpl.class);

    private Log _log = null;

    private volatile Socket _socket = null;
    private ObjectInputStream _ois;
    private ObjectOutputStream _oos;

    private volatile boolean _closeRequested = false;

    private HashMap _watchableHashMap = new HashMap ();

    private int _port = 1234;
    private String _host = "localhost";

    private Manager _managerInstance = null;

    public ManagerClientImpl ()
    {
        // no op
    }

    /**
     * Constructs the client using the given socket to negotiate 
     * communications.
     *
     * @param manager the <code>Manager</code> instance under which to
     * resgister this client's stubs
     * @param socket the socket used to communicate with the remote
     * server
     */
    public ManagerClientImpl (Manager manager, Socket socket)
    {
        _managerInstance = manager;
        _socket = socket;
    }
    
    /**
     * Constructs the client using an internal socket and thte given
     * host and port.
     *
     * @param manager the <code>Manager</code> instance under which to
     * register this client's stubs
     * @param inetAddr the <code>InetAddress</code> of the remote server
     * @param port the port on which to attempt to open the socket
     */
    public ManagerClientImpl (Manager manager, InetAddress inetAddr, int port)
        throws IOException
    {
        this (manager, new Socket (inetAddr, port));
    }
    
    /**
     * Constructs the client using an internal socket and thte given
     * host and port.
     *
     * @param manager the <code>Manager</code> instance under which to
     * register this client's stubs
     * @param host the <code>String</code> host name of the remote server
     * @param port the port on which to attempt to open the socket
     */
    public ManagerClientImpl (Manager manager, String host, int port)
        throws IOException
    {
        this (manager, new Socket (host, port));
    }
    
    /**
     * Sets the <code>Manager</code> instance under which to
     * register any incoming stubs for <code>Watchable</code> and 
     * <code>Statistic</code> objects.
     *
     * @param manager the <code>Manager</code> instance used by the client
     */
    public void setManagerInstance (Manager manager)
    {
        _managerInstance = manager;
    }

    public void setPort (int port)
    {
        _port = port;
    }

    public void setHost (String host)
    {
        _host = host;
    }

    public void close ()
    {
        _closeRequested = true;
        Socket socket = _socket;
        if (socket != null) {
            try {
                socket.close ();
            } catch (IOException e) {
                // ignore; the connection is being shut down
            }
        }
    }

    public void setLog (Log log)
    {
        _log = log;
    }

    private Log getLog ()
    {
        if (_log == null) {
            _log = new SimpleLog ("com.belridex.Manage");
        }
        return _log;
    }

    public void setConfiguration (Configuration conf)
    {
        setLog (conf.getLog ("com.belridex.Manage"));
    }

    public void startConfiguration ()
    {
        // no op
    }

    public void endConfiguration ()
    {
        // no op
    }

    public void registerInterest (WatchableStub watchable, 
                                  StatisticStub stat)
        throws BrokenConnectionException
    {
        try {
            synchronized (_oos) {
                _oos.writeObject (new StatReqDTO (stat.getStatId (), 
                                                  watchable.getWatchableId ()));
                _oos.flush ();
            }
        } catch (IOException e) {
            throw new BrokenConnectionException (e);
        }
    }

    public void registerInterest (WatchableStub watchable)
        throws BrokenConnectionException
    {
        try {
            synchronized (_oos) {
                _oos.writeObject (new WatchReqDTO (watchable.getWatchableId ()));
                _oos.flush ();
            }
        } catch (IOException e) {
            throw new BrokenConnectionException (e);
        }
    }

    public void run ()
    {
        if (_managerInstance == null) {
            getLog ().error (s_loc.get ("client-no-manager"));
            return;
        }

        if (_socket == null) {
            try {
                getLog ().info (s_loc.get ("client-attempt-connect", 
                                           _host, new Integer (_port).toString ()));
                _socket = new Socket (_host, _port);
            } catch (Exception e) {
                getLog ().error (s_loc.get ("client-no-socket"), e);
                return;
            }
        }

        try {
            // create our output stream, so we can generate any required 
            // request objects
            _oos = new ObjectOutputStream (_socket.getOutputStream ());
            _ois = new ObjectInputStream (_socket.getInputStream ()) {
                // Only the three DTO classes the server sends, and the list a
                // WatchableDTO keeps its StatisticDTOs in, may be resolved. Any
                // other class name throws InvalidClassException, which is an
                // IOException, so the outer catch ends this loop.
                protected Class resolveClass (ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException
                {
                    String cls = desc.getName ();
                    if (!cls.equals (WatchableDTO.class.getName ())
                        && !cls.equals (StatisticDTO.class.getName ())
                        && !cls.equals (StatValueDTO.class.getName ())
                        && !cls.equals (ArrayList.class.getName ()))
                        throw new InvalidClassException (cls,
                            "unexpected object type");
                    return super.resolveClass (desc);
                }
            };
            
            for (;;) {
                if (_closeRequested) {
                    break;
                }
                
                // Wait for incoming data: new Watchables, new Statistics
                // and changing statistic values.
                // NOTE: <code>readObject</code> is a blocking IO call, and
                // thus only one incoming object is ever processed by this
                // loop.
                try {
                    Object o;
                    if ((o = _ois.readObject ()) instanceof WatchableDTO) {
                        WatchableDTO watchabledto = (WatchableDTO) o;
                        WatchableStub watchable = new WatchableStub (watchabledto, this);
                        _managerInstance.registerWatchable (watchabledto.getName (), 
                                                            watchable);
                        _watchableHashMap.put (new Integer (watchable.getWatchableId ()), watchable);
                    } else if (o instanceof StatValueDTO) {
                        StatValueDTO val = (StatValueDTO) o;
                        WatchableStub watchable = 
                            (WatchableStub) _watchableHashMap.get 
                            (new Integer (val.getWatchableId ()));
                        StatisticStub stat = 
                            watchable.getStatistic (val.getStatId ());
                        stat.setValue (val.getTime (), val.getValue ());
                    } else if (o instanceof StatisticDTO) {
                        StatisticDTO statdto = (StatisticDTO) o;
                        WatchableStub watchable =
                            (WatchableStub) _watchableHashMap.get 
                            (new Integer (statdto.getWatchableId ()));
                        watchable.addStatistic (statdto);
                    } else {
                        getLog ().warn (s_loc.get ("invalid-type", 
                                                   o.getClass ().toString ()));
                    }
                } catch (ClassNotFoundException e) {
                    getLog ().warn (s_loc.get ("invalid-type", e.toString ()),
                                    e);
                } catch (EOFException e) {
		    break; // the server has closed the connection
		}
            }
        } catch (IOException e) {
            getLog ().warn (s_loc.get ("client-shutdown"), e);
        }
    }
}
