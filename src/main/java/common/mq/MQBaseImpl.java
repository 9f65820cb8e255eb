package common.mq;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Queue;

import org.springframework.jms.connection.SingleConnectionFactory;

/** A JMS queue with the factory of its (shared) connection: the base of the queue wrappers. */
public class MQBaseImpl {
    protected final Queue queue;
    private final SingleConnectionFactory connFactory;

    protected MQBaseImpl(Queue queue, SingleConnectionFactory connFactory) {
        this.queue = queue;
        this.connFactory = connFactory;
    }

    public Queue getQueue() {
        return queue;
    }

    /** The shared connection, started (consumers receive at once); closing it is a no-op. */
    protected Connection getConnection() throws JMSException {
        Connection c = connFactory.createConnection();
        c.start();
        return c;
    }

    /** Drops the shared connection after a failure; the next getConnection() opens a new one. */
    protected void resetConnection() {
        connFactory.resetConnection();
    }
}
