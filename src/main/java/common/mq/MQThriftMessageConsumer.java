package common.mq;

import common.Common;

import org.joda.time.Duration;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Queue;

import org.apache.commons.logging.Log;
import org.apache.thrift.TBase;
import org.apache.thrift.TDeserializer;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.springframework.jms.connection.SingleConnectionFactory;

import tiny.Rethrow;

/** Wraps a Thrift-compatible JMS queue for consuming messages */
public class MQThriftMessageConsumer<T extends TBase> extends MQMessageConsumer<BytesMessage> {
    private TDeserializer deserializer = new TDeserializer(new TBinaryProtocol.Factory());

    public interface Processor<T extends TBase> {
        void process(T thriftObject) throws JMSException, TException;
    }
    
    private class ThriftProcessor implements MessageProcessor<BytesMessage> {
        private final T object;
        private Processor<T> processor;

        public ThriftProcessor(final T object, final Processor<T> processor) {
            this.object = object;
            this.processor = processor;
        }

        @Override
        public void process(final BytesMessage msg) throws JMSException {
            if (msg == null) return;
            final byte[] bytes = new byte[(int)msg.getBodyLength()];
            msg.readBytes(bytes);
            try {
                deserializer.deserialize(object, bytes);

                LOG.debug("Received object " + object.getClass().getName() + " from queue " + getQueue());
                if (processor != null) processor.process(object);
            } catch (final TException ex) {
                // not acknowledged: the message stays in the queue
                throw Rethrow.uncheckedThrow(ex);
            }
        }

        public T getObject() {
            return object;
        }
    }

    private static final Log LOG = Common.getLog();

    protected MQThriftMessageConsumer(final Queue queue, final SingleConnectionFactory connFactory, final StatisticsHandler statsHandler) {
        super(queue, connFactory, statsHandler);
    }

    /**
     * Same as processMessage(object, null, INDEFINITELY)
     */
    public T popMessage(final T object) throws TException, JMSException {
        return popMessage(object, INDEFINITELY);
    }

    /**
     * Same as processMessage(object, null, timeout)
     */
    public T popMessage(final T object, final Duration timeout) throws TException, JMSException {
        return processMessage(object, null, timeout);
    }

    /**
     * Same as processMessage(object, null, null)
     */
    public T popMessageNoWait(final T object) throws TException, JMSException {
        return processMessage(object, null, null);
    }

    /** Same as {@code processMessage(object, processor, null)} (i.e. does not wait) */
    public T processMessage(final T object, final Processor<T> processor) throws TException, JMSException {
        return processMessage(object, processor, null);
    }

    /**
     * Retrieves a Thrift message from the queue
     * @param object A Thrift-generated object of the appropriate type to hold this message
     * @param processor Will be passed {@code object}, but only if the message isn't null
     * @return object, or NULL if there are no messages in the queue
     */
    public T processMessage(final T object, final Processor<T> processor, final Duration timeout) throws TException, JMSException {
        final ThriftProcessor thriftProcessor = new ThriftProcessor(object, processor);
        final BytesMessage msg = super.processMessage(thriftProcessor, timeout);
        if (msg == null) return null;
        return thriftProcessor.getObject();
    }
}
