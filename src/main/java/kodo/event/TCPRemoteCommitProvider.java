package kodo.event;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;

import kodo.util.UserException;

import serp.util.Localizer;

/**
 * Sends commits to the providers of other JVMs over TCP, and takes in
 * theirs on its own port. Each event is sent with the id of its sender, so
 * the address list may name every member, this one included.
 */
public class TCPRemoteCommitProvider
    extends AbstractRemoteCommitProvider
{
    private static final Localizer _loc = Localizer.forPackage
        (TCPRemoteCommitProvider.class);

    /**
     * Random per instance and sent with every message; receive drops messages carrying it, so
     * listing this member in the addresses never delivers its own commits back to it.
     */
    private final String _id = UUID.randomUUID ().toString ();
    private int _port = 5636;
    private final List _addresses = new ArrayList ();
    /**
     * One open output stream per address string, reused across broadcasts; only touched inside the
     * synchronized broadcast and close.
     */
    private final Map _streams = new HashMap ();
    /**
     * Synchronized because accept and receive threads add and remove sockets while close iterates;
     * that iteration holds the list's lock.
     */
    private final List _sockets = Collections.synchronizedList
        (new ArrayList ());
    private ServerSocket _server = null;
    /**
     * Volatile because close sets it on a caller thread while the accept and receive threads read
     * it.
     */
    private volatile boolean _closed = false;

    /**
     * The port to listen on; 5636 by default.
     */
    public void setPort (int port)
    {
        _port = port;
    }

    /**
     * The members to send to, as <code>host[:port]</code> separated by
     * semicolons; a member without a port uses this provider's port.
     */
    public void setAddresses (String addresses)
    {
        _addresses.clear ();
        // Spaces and tabs separate entries too, so "a;b:6000" and "a b" both work; an empty string
        // leaves no members.
        StringTokenizer tok = new StringTokenizer (addresses, "; \t");
        while (tok.hasMoreTokens ())
            _addresses.add (tok.nextToken ());
    }

    /**
     * Start listening once the manager is set.
     */
    public void setRemoteCommitEventManager (RemoteCommitEventManager mgr)
    {
        super.setRemoteCommitEventManager (mgr);
        try
        {
            // Binding happens here, so the port must be set before the manager; a failure to bind
            // is rethrown as a UserException.
            _server = new ServerSocket (_port);
        }
        catch (IOException ioe)
        {
            throw new UserException (_loc.get ("tcp-listen",
                String.valueOf (_port)), ioe);
        }
        start (new Runnable ()
        {
            public void run ()
            {
                accept ();
            }
        });
    }

    private static void start (Runnable run)
    {
        Thread thread = new Thread (run, "kodo-tcp-commit");
        // Daemon threads, so they do not keep the JVM alive.
        thread.setDaemon (true);
        thread.start ();
    }

    /**
     * Take connections until closed, each read by a thread of its own.
     */
    private void accept ()
    {
        while (!_closed)
        {
            final Socket socket;
            try
            {
                socket = _server.accept ();
            }
            catch (IOException ioe)
            {
                // Also reached when close closes the server socket, which ends the loop.
                return;
            }
            _sockets.add (socket);
            start (new Runnable ()
            {
                public void run ()
                {
                    receive (socket);
                }
            });
        }
    }

    /**
     * Fire every event read from the socket that another provider sent.
     */
    private void receive (Socket socket)
    {
        try
        {
            ObjectInputStream in = newObjectInputStream
                (socket.getInputStream ());
            while (true)
            {
                // A message is a two-element array of sender id and event; anything else fails the
                // cast and ends this connection.
                Object[] msg = (Object[]) in.readObject ();
                if (!_id.equals (msg[0]))
                    eventManager.fireEvent (msg[1]);
            }
        }
        catch (EOFException eof)
        {
            // the sender closed the connection
        }
        catch (Exception e)
        {
            // After close, errors come from the sockets being closed, so they are not logged.
            if (!_closed && log != null && log.isWarnEnabled ())
                log.warn (_loc.get ("tcp-receive",
                    socket.getRemoteSocketAddress ()), e);
        }
        finally
        {
            _sockets.remove (socket);
            close (socket);
        }
    }

    public synchronized void broadcast (RemoteCommitEvent evt)
    {
        Object[] msg = new Object[] { _id, evt };
        String addr;
        for (Iterator itr = _addresses.iterator (); itr.hasNext ();)
        {
            addr = (String) itr.next ();
            try
            {
                // A failed write drops the cached stream, so the retry opens a new connection; a
                // second failure is logged and the next address is still tried.
                try
                {
                    send (addr, msg);
                }
                catch (IOException ioe)
                {
                    // the connection may be stale: connect anew once
                    send (addr, msg);
                }
            }
            catch (IOException ioe)
            {
                if (log != null && log.isWarnEnabled ())
                    log.warn (_loc.get ("tcp-send", addr), ioe);
            }
        }
    }

    /**
     * Write the message to the member, connecting first if need be.
     */
    private void send (String addr, Object[] msg)
        throws IOException
    {
        ObjectOutputStream out = (ObjectOutputStream) _streams.get (addr);
        if (out == null)
        {
            // The last colon splits off the port, e.g. "host:6000" connects to port 6000; without
            // a colon this provider's port is used.
            int colon = addr.lastIndexOf (':');
            Socket socket = (colon == -1) ? new Socket (addr, _port)
                : new Socket (addr.substring (0, colon),
                Integer.parseInt (addr.substring (colon + 1)));
            out = new ObjectOutputStream (new BufferedOutputStream
                (socket.getOutputStream ()));
            _streams.put (addr, out);
        }
        try
        {
            out.writeObject (msg);
            // Reset clears the stream's table of written objects, so each event is written in full
            // and earlier events are not held by the stream.
            out.reset ();
            // The stream is buffered, so nothing reaches the socket without the flush.
            out.flush ();
        }
        catch (IOException ioe)
        {
            // Removing the stream makes the next send reconnect; a failed connect caches nothing.
            _streams.remove (addr);
            close (out);
            throw ioe;
        }
    }

    public synchronized void close ()
    {
        // Set first so threads that fail on the sockets closed below do not log warnings.
        _closed = true;
        close (_server);
        for (Iterator itr = _streams.values ().iterator (); itr.hasNext ();)
            close ((Closeable) itr.next ());
        _streams.clear ();
        synchronized (_sockets)
        {
            for (Iterator itr = _sockets.iterator (); itr.hasNext ();)
                close ((Closeable) itr.next ());
        }
    }

    private static void close (Closeable c)
    {
        try
        {
            if (c != null)
                c.close ();
        }
        catch (IOException ioe)
        {
            // closing anyway
        }
    }
}
