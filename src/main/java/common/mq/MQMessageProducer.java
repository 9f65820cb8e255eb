/*
 * Sends one message to a queue, building it through a caller-supplied MessageProvider and trying
 * up to three times. Every attempt opens a new connection, session and producer and closes them in
 * finally. Failed attempts are logged as warnings, and only the JMSException from the last attempt
 * is thrown, when all three fail.
 */
package common.mq;

import common.Common;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;

import org.apache.commons.logging.Log;
import org.springframework.jms.connection.SingleConnectionFactory;
import org.springframework.jms.support.JmsUtils;

/** Wraps a JMS queue for producing JMS messages */
public class MQMessageProducer extends MQBaseImpl {
    private static final Log LOG = Common.getLog();

    /**
     * Called once per attempt with that attempt's session, so the message is rebuilt on each
     * retry.
     */
    public interface MessageProvider {
        public Message createMessage(Session session) throws JMSException;
    }

    protected MQMessageProducer(final Queue queue, final SingleConnectionFactory connFactory) {
        super(queue, connFactory);
    }

    /**
     * @param messageProvider creates the message to be sent; sending is attempted up to three times
     */
    public void putMessage(final MessageProvider messageProvider) throws JMSException {
        Connection conn = null;
        Session session = null;
        MessageProducer producer = null;

        JMSException exception = null;
        for (int i = 1; i <= 3; ++i) {
            try {
                conn = getConnection();
                session = conn.createSession(false, Session.DUPS_OK_ACKNOWLEDGE);
                producer = session.createProducer(queue);

                // Message is persistent by default, but specifying this explicitly is good for clarity
                producer.setDeliveryMode(DeliveryMode.PERSISTENT);
                producer.send(messageProvider.createMessage(session));
                // Clearing the stored exception after a successful send keeps an earlier failed
                // attempt from being thrown after the loop.
                exception = null;

                LOG.info("Message pushed to queue " + getQueue().getQueueName());
                break;
            } catch (final JMSException ex) {
                LOG.warn("Put attempt " + i + " failed", ex);
                exception = ex;
                continue; // retry
            } finally {
                JmsUtils.closeMessageProducer(producer);
                JmsUtils.closeSession(session);
                JmsUtils.closeConnection(conn);
            }
        }
        if (exception != null) throw exception;
    }
}
