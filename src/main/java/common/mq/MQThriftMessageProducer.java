package common.mq;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TBinaryProtocol;

/** Wraps a Thrift-compatible JMS queue for producing messages */
public class MQThriftMessageProducer<T extends TBase> {
    /**
     * Binary protocol, matching the TDeserializer in MQThriftMessageConsumer.
     */
    private final TSerializer serializer = new TSerializer(new TBinaryProtocol.Factory());

    private final MQMessageProducer producer;
    
    protected MQThriftMessageProducer(final MQMessageProducer producer) {
        this.producer = producer;
    }

    /** @param message A Thrift object to be serialized and sent */
    public void putMessage(final TBase message) throws JMSException, TException {
        // A null key sets no _HQ_LVQ_NAME property.
        putMessage(message, null);
    }

    /**
     * @param message A Thrift object to be serialized and sent
     * @param uniqueKey If not null, set as the _HQ_LVQ_NAME property of the message so that the message is "Last-Value"-enabled
     */
    public void putMessage(final TBase message, final String uniqueKey) throws JMSException, TException {
        // Serialized once before sending, so every retry writes the same bytes. A TException is
        // thrown before any connection is opened.
        final byte[] serializedMessage = serializer.serialize(message);
        producer.putMessage(new MQMessageProducer.MessageProvider() {
            @Override
            public Message createMessage(final Session session) throws JMSException {
                final BytesMessage msg = session.createBytesMessage();
                msg.writeBytes(serializedMessage);
                // If the queue was configured with _HQ_LVQ_NAME, clients can specify the _HQ_LVQ_NAME property in their messages
                // to make sure that the original message is removed when a newer one arrives
                if (uniqueKey != null) msg.setStringProperty("_HQ_LVQ_NAME", uniqueKey);
                return msg;
            }
        });
    }
}
