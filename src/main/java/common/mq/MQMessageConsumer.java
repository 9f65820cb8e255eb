/*
 * Takes messages off a queue in two ways. A single message is received, optionally processed and
 * acknowledged within one call. A batch stays unacknowledged until the caller acknowledges it.
 * Both use CLIENT_ACKNOWLEDGE sessions over connections from the base class and report elapsed
 * nanoseconds and message counts to an optional StatisticsHandler. A single receive closes its
 * session and connection before returning, while a batch hands them to its MessageBatch, which
 * closes them in acknowledge.
 */
package common.mq;

import common.Common;

import tiny.CollUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;

import org.springframework.jms.connection.SingleConnectionFactory;
import org.springframework.jms.support.JmsUtils;

import tiny.Empty;

/** Wraps a JMS queue for consuming messages */
public class MQMessageConsumer<T extends Message> extends MQBaseImpl {
    /**
     * A zero timeout is passed to MessageConsumer.receive, which JMS treats as waiting with no
     * time limit.
     */
    public static final Duration INDEFINITELY = new Duration(0);

    private final StatisticsHandler statsHandler;

    public interface StatisticsHandler {
        void stats(long nanos, int msgs);
    }

    protected MQMessageConsumer(final Queue queue, final SingleConnectionFactory connFactory, final StatisticsHandler statsHandler) {
        super(queue, connFactory);
        this.statsHandler = statsHandler;
    }

    public static interface MessageBatch<T extends Message> extends Iterable<T> {
        /**
         * Acknowledges this batch of messages, should be called after iterating through them
         * If the acknowledgment fails, or you don't call this, the message batch will remain unprocessed.
         */
        void acknowledge() throws JMSException;
    }

    /**
     * Owns the session and connection its messages came from, so both stay open until acknowledge
     * is called.
     */
    private static class MessageBatchImpl<T extends Message> implements MessageBatch<T> {
        private final List<T> messages;
        private final Session session;
        private final Connection conn;

        private MessageBatchImpl(final List<T> messages, final Session session, final Connection conn) {
            this.messages = messages;
            this.session = session;
            this.conn = conn;
        }

        @Override
        public void acknowledge() throws JMSException {
            // Acknowledges all messages received in this session
            try {
                // In a CLIENT_ACKNOWLEDGE session, acknowledging one message acknowledges every
                // message the session consumed, so the last one covers the whole batch. An empty
                // batch acknowledges nothing but still releases its session and connection.
                if (!messages.isEmpty()) CollUtils.last(messages).acknowledge();
            } finally {
                JmsUtils.closeSession(session);
                JmsUtils.closeConnection(conn);
            }
        }

        @Override
        public Iterator<T> iterator() {
            return Collections.unmodifiableList(messages).iterator();
        }
    }

    public MessageBatch<T> getMessageBatch(final int maxSize, final Instant beforeThan) throws JMSException {
        Connection conn = null;
        Session session = null;
        MessageConsumer msgConsumer = null;
        try {
            final long startNanos = System.nanoTime();
            // Session stays open until MessageBatch.acknowledge
            conn = getConnection();
            session = conn.createSession(false, Session.CLIENT_ACKNOWLEDGE);
            // The selector restricts the batch to messages stamped at or before beforeThan; with a
            // cutoff of 1000 ms, a message whose JMSTimestamp is 1001 is skipped.
            msgConsumer = session.createConsumer(queue, "JMSTimestamp <= " + beforeThan.getMillis());
            final List<T> result = Empty.list();
            // Takes at most maxSize messages without waiting and stops at the first empty receive,
            // so a maxSize of zero or less yields an empty batch.
            for (int i = 0; i < maxSize; ++i) {
                final T msg = Common.uncheckedCast(msgConsumer.receiveNoWait());
                if (msg == null) break;
                result.add(msg);
            }
            if (statsHandler != null) statsHandler.stats(System.nanoTime() - startNanos, result.size());
            return new MessageBatchImpl<T>(result, session, conn);
        } catch (final JMSException ex) {
            JmsUtils.closeSession(session);
            JmsUtils.closeConnection(conn);
            throw ex;
        } finally {
            JmsUtils.closeMessageConsumer(msgConsumer);
        }
    }

    /**
     * Same as processMessage(null, INDEFINITELY)
     */
    public T popMessage() throws JMSException {
        return popMessage(INDEFINITELY);
    }

    /**
     * Same as processMessage(null, timeout)
     */
    public T popMessage(final Duration timeout) throws JMSException {
        return processMessage(null, timeout);
    }

    /** Same as {@code processMessage(processor, INDEFINITELY)} (i.e. waits indefinitely) */
    public T processMessage(final MessageProcessor<T> processor) throws JMSException {
        return processMessage(processor, INDEFINITELY);
    }

    /**
     * Retrieves a message from the queue
     * @param processor Message will be processed only if processor != null, otherwise simply retrieved and acknowledged
     * @return parsed JMS message or NULL if there are no messages in the queue right now
     */
    public T processMessage(final MessageProcessor<T> processor, final Duration timeout) throws JMSException {
        Connection conn = null;
        Session session = null;
        MessageConsumer msgConsumer = null;
        final long startNanos = System.nanoTime();
        try {
            T msg = null;
            try {
                try {
                    conn = getConnection();
                    session = conn.createSession(false, Session.CLIENT_ACKNOWLEDGE);
                    msgConsumer = session.createConsumer(queue);
                    // A null timeout selects receiveNoWait, which returns null at once on an empty
                    // queue. Otherwise the call blocks up to the timeout, and a zero timeout
                    // blocks without limit.
                    msg = Common.uncheckedCast(timeout != null ? msgConsumer.receive(timeout.getMillis()) : msgConsumer.receiveNoWait());
                } catch (final NullPointerException ex) { // HornetQ can throw an NPE here
                    throw new JMSException("Unknown HornetQ Exception");
                }
            } catch (final JMSException ex) {
                // Recovering the session lets any unacknowledged delivery be redelivered, and
                // resetConnection runs before the error reaches the caller.
                if (session != null) session.recover();
                resetConnection();
                throw ex;
            }

            // One message is always reported, even when the receive timed out and msg is null.
            if (statsHandler != null) {
                final long nanos = System.nanoTime() - startNanos;
                statsHandler.stats(nanos, 1);
            }
            if (msg == null) return null;

            try {
                if (processor != null) processor.process(msg);
                msg.acknowledge();
                return msg;
            } catch (final Exception ex) {
                // If processing or acknowledging fails, recovery returns the message for
                // redelivery, then the original exception propagates.
                session.recover();
                throw ex;
            }
        } finally {
            JmsUtils.closeSession(session);
            JmsUtils.closeConnection(conn);
            JmsUtils.closeMessageConsumer(msgConsumer);
        }
    }
}
