/*
 * setRemoteCommitEventManager does all the connecting. It looks up the factory and topic by the
 * names set beforehand, opens one session for publishing and a second for a subscriber, and starts
 * the connection. setTopic and setTopicConnectionFactory therefore take effect only if called
 * before it. broadcast serializes an event into a bytes message on the publishing session.
 * Incoming messages are read back through the base class's filtered object stream and handed to
 * the event manager. broadcast and close are synchronized on the provider.
 */
package kodo.event;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;

import kodo.util.UserException;

import serp.util.Localizer;

/**
 * Sends commits over a JMS topic, both found in JNDI, and takes in those
 * that other connections publish to it.
 */
public class JMSRemoteCommitProvider
    extends AbstractRemoteCommitProvider
{
    private static final Localizer _loc = Localizer.forPackage
        (JMSRemoteCommitProvider.class);

    private String _topicName = "topic/KodoCommitProvider";
    private String _factoryName = "java:/ConnectionFactory";
    private TopicConnection _conn = null;
    private TopicSession _session = null;
    private TopicPublisher _publisher = null;

    /**
     * The JNDI name of the topic; <code>topic/KodoCommitProvider</code> by
     * default.
     */
    public void setTopic (String name)
    {
        _topicName = name;
    }

    /**
     * The JNDI name of the topic connection factory;
     * <code>java:/ConnectionFactory</code> by default.
     */
    public void setTopicConnectionFactory (String name)
    {
        _factoryName = name;
    }

    /**
     * Connect and subscribe once the manager is set.
     */
    public void setRemoteCommitEventManager (RemoteCommitEventManager mgr)
    {
        // The manager is stored first because messages can arrive as soon as the connection
        // starts.
        super.setRemoteCommitEventManager (mgr);
        try
        {
            Context ctx = new InitialContext ();
            TopicConnectionFactory factory;
            Topic topic;
            try
            {
                factory = (TopicConnectionFactory) ctx.lookup (_factoryName);
                topic = (Topic) ctx.lookup (_topicName);
            }
            finally
            {
                // The JNDI context is closed in every case once both names are resolved; a failed
                // lookup or cast lands in the catch below.
                ctx.close ();
            }
            _conn = factory.createTopicConnection ();
            _session = _conn.createTopicSession (false,
                TopicSession.AUTO_ACKNOWLEDGE);
            _publisher = _session.createPublisher (topic);

            // no-local: this connection's own events do not come back
            TopicSession sub = _conn.createTopicSession (false,
                TopicSession.AUTO_ACKNOWLEDGE);
            // Receiving runs on its own session, since a JMS session is meant for one thread. The
            // null selector takes every message, and noLocal true skips messages published on this
            // connection.
            sub.createSubscriber (topic, null, true).setMessageListener
                (new MessageListener ()
                {
                    public void onMessage (Message msg)
                    {
                        receive ((BytesMessage) msg);
                    }
                });
            // Delivery begins only here, after the listener is set.
            _conn.start ();
        }
        catch (Exception e)
        {
            // Closing the connection also closes any sessions already made from it, so a partial
            // setup is released before the error is thrown.
            close ();
            throw new UserException (_loc.get ("jms-start", _topicName,
                _factoryName), e);
        }
    }

    /**
     * Fire the event that the message holds.
     */
    private void receive (BytesMessage msg)
    {
        try
        {
            // The whole body is read into one array, with its length cast to int.
            byte[] bytes = new byte[(int) msg.getBodyLength ()];
            msg.readBytes (bytes);
            eventManager.fireEvent (newObjectInputStream
                (new ByteArrayInputStream (bytes)).readObject ());
        }
        catch (Exception e)
        {
            // Errors are logged rather than thrown, so one bad message does not leave onMessage
            // with this exception. The log is null until setConfiguration runs.
            if (log != null && log.isWarnEnabled ())
                log.warn (_loc.get ("jms-receive", _topicName), e);
        }
    }

    public synchronized void broadcast (RemoteCommitEvent evt)
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
            ObjectOutputStream out = new ObjectOutputStream (bytes);
            out.writeObject (evt);
            // Closing the object stream flushes it before the bytes are taken.
            out.close ();
            BytesMessage msg = _session.createBytesMessage ();
            msg.writeBytes (bytes.toByteArray ());
            _publisher.publish (msg);
        }
        catch (Exception e)
        {
            if (log != null && log.isWarnEnabled ())
                log.warn (_loc.get ("jms-send", _topicName), e);
        }
    }

    public synchronized void close ()
    {
        try
        {
            if (_conn != null)
                _conn.close ();
        }
        catch (JMSException jmse)
        {
            // closing anyway
        }
        // The field is cleared even when closing fails.
        _conn = null;
    }
}
