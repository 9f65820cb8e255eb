/*
 * Reads every message currently on a queue through a JMS QueueBrowser and hands each one to a
 * MessageProcessor, leaving the messages on the queue. Each call opens its own connection, session
 * and browser from the base class and closes all three in finally. On a JMSException or
 * NullPointerException it recovers the session and resets the connection before rethrowing.
 */
package common.mq;

import common.Common;

import java.util.Enumeration;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;

import org.springframework.jms.connection.SingleConnectionFactory;
import org.springframework.jms.support.JmsUtils;

/** Wraps a JMS queue from which messages can be read, but not deleted or acknowledged */
public class MQMessageBrowser<T extends Message> extends MQBaseImpl {
    protected MQMessageBrowser(final Queue queue, final SingleConnectionFactory connFactory) {
        super(queue, connFactory);
    }

    /**
     * Iterates through <i>all</i> messages in the queue without consuming them
     */
    public void browseAllMessages(final MessageProcessor<T> processor) throws JMSException {
        Connection conn = null;
        Session session = null;
        QueueBrowser msgBrowser = null;
        try {
            conn = getConnection();
            session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
            msgBrowser = session.createBrowser(queue);
            // Get the browser Enumeration of messages and process them
            @SuppressWarnings("unchecked")
            final Enumeration<T> messages = msgBrowser.getEnumeration();
            while (messages.hasMoreElements()) {
                final T msg = Common.uncheckedCast(messages.nextElement());
                // Any other runtime exception from the processor skips the recovery below and only
                // closes the resources.
                processor.process(msg);
            }
        } catch (final NullPointerException | JMSException ex) {
            if (session != null) session.recover();
            resetConnection();
            // A NullPointerException is turned into a JMSException so callers handle one checked
            // type; any other JMSException is rethrown unchanged.
            throw ex instanceof NullPointerException ? new JMSException("Unknown HornetQ Exception") : (JMSException)ex;
        } finally {
            JmsUtils.closeQueueBrowser(msgBrowser);
            JmsUtils.closeSession(session);
            JmsUtils.closeConnection(conn);
        }
    }
}
