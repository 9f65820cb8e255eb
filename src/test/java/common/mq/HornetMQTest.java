/*
 * Starts an embedded broker on a free local port through AbstractHornetMQFixture. It then connects
 * a HornetMQManager whose first connector points at a different free port and sends text and
 * Thrift messages through the producers, browsers and consumers that the manager returns. The test
 * checks that browsing leaves both messages for a later batch consume. It also checks that a
 * second keyed Thrift put replaces the first, and that a message whose processor throws can still
 * be popped afterwards. Note is the minimal Thrift struct that the Thrift producer and consumer
 * serialize.
 */
package common.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Test;

import tiny.Empty;

/** Messages through the embedded HornetQ broker, by the queue wrappers that HornetMQManager hands out. */
public class HornetMQTest {
    /**
     * The one queue the fixture declares, through getQueueNames, and the one every producer and
     * consumer below uses.
     */
    private static final String QUEUE = "hornetMQTest";

    @Test(timeout = 60000)
    public void messagesMakeTheRoundTripOverTheFailoverConnection() throws Exception {
        // The broker takes a port that was free when freePort asked for it; freePort has already
        // released its own socket.
        HornetMQManager.MQConnectorSettings broker = new HornetMQManager.MQConnectorSettings("127.0.0.1", freePort());
        // The fixture gets no extra connector settings. Its getQueueNames override makes it set up
        // only the test queue.
        AbstractHornetMQFixture fixture = new AbstractHornetMQFixture(Collections.<HornetMQManager.MQConnectorSettings>emptyList(), broker, null) {
            @Override
            protected List<String> getQueueNames() {
                return Arrays.asList(QUEUE);
            }
        };
        // The broker must be up before the manager below connects to it.
        fixture.up();
        // nothing listens on the first broker's port: the connection fails over to the second
        HornetMQManager mq = new HornetMQManager(Arrays.asList(new HornetMQManager.MQConnectorSettings("127.0.0.1", freePort()), broker));
        try {
            for (final String text : new String[] { "one", "two" }) {
                // Each put hands over a MessageProvider, and the producer calls it back with its
                // session to build the text message.
                mq.getProducer(QUEUE).putMessage(new MQMessageProducer.MessageProvider() {
                    @Override
                    public Message createMessage(Session session) throws JMSException {
                        return session.createTextMessage(text);
                    }
                });
            }
            final List<String> browsed = Empty.list();
            // Browsing reads the messages without taking them, in the order they were put, so the
            // consumer below still finds both.
            mq.<TextMessage>getBrowser(QUEUE).browseAllMessages(new MessageProcessor<TextMessage>() {
                @Override
                public void process(TextMessage m) throws JMSException {
                    browsed.add(m.getText());
                }
            });
            assertEquals(Arrays.asList("one", "two"), browsed);

            MQMessageConsumer<TextMessage> consumer = mq.getConsumer(QUEUE, null);
            // Asks for at most 10 messages, so one batch covers both messages sent above.
            MQMessageConsumer.MessageBatch<TextMessage> batch = consumer.getMessageBatch(10, Instant.now());
            List<String> taken = Empty.list();
            for (TextMessage m : batch)
                taken.add(m.getText());
            // Acknowledging the batch takes its messages off the queue. The pop then waits 300 ms
            // and returns null.
            batch.acknowledge();
            assertEquals(browsed, taken);
            assertNull(consumer.popMessage(Duration.millis(300)));

            // every queue keeps only the last value of a key
            MQThriftMessageProducer<Note> producer = mq.getThriftProducer(QUEUE);
            // Both puts use the same key "key", so only the Note with "new" may remain to be read.
            producer.putMessage(new Note("old"), "key");
            producer.putMessage(new Note("new"), "key");
            MQThriftMessageConsumer<Note> thriftConsumer = mq.getThriftConsumer(QUEUE, null);
            // a message whose processing fails stays in the queue
            try {
                // The Note passed in is the instance the consumer reads into. The processor throws
                // TException and processMessage passes it on, so fail() is never reached.
                thriftConsumer.processMessage(new Note(null), new MQThriftMessageConsumer.Processor<Note>() {
                    @Override
                    public void process(Note note) throws TException {
                        throw new TException("not now");
                    }
                }, Duration.standardSeconds(5));
                fail();
            } catch (TException expected) {
            }
            // popMessage fills the Note passed in and returns it, waiting at most 5 seconds. After
            // that the queue is empty, so popMessageNoWait returns null at once.
            assertEquals("new", thriftConsumer.popMessage(new Note(null), Duration.standardSeconds(5)).text);
            assertNull(thriftConsumer.popMessageNoWait(new Note(null)));
        } finally {
            // The manager's connections are closed before the broker they use goes down.
            mq.close();
            fixture.down();
        }
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the operating system choose an unused port. try-with-resources
        // closes the socket again before the number is returned.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** A Thrift struct with one string field, written by hand (only what serializing needs). */
    static class Note implements TBase<Note, TFieldIdEnum> {
        /**
         * The one field, written as field id 1 of type STRING. clear() sets it to null.
         */
        String text;

        Note(String text) {
            this.text = text;
        }

        @Override
        public void write(TProtocol p) throws TException {
            // Writes the struct begin, one string field with id 1, the field stop and the struct
            // end, in that order.
            p.writeStructBegin(new TStruct("Note"));
            p.writeFieldBegin(new TField("text", TType.STRING, (short) 1));
            p.writeString(text);
            p.writeFieldEnd();
            p.writeFieldStop();
            p.writeStructEnd();
        }

        @Override
        public void read(TProtocol p) throws TException {
            p.readStructBegin();
            // Reads fields until the STOP marker. Each field is read as a string into text,
            // whatever its id or type.
            for (TField f = p.readFieldBegin(); f.type != TType.STOP; f = p.readFieldBegin()) {
                text = p.readString();
                p.readFieldEnd();
            }
            p.readStructEnd();
        }

        @Override
        public TFieldIdEnum fieldForId(int id) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isSet(TFieldIdEnum field) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object getFieldValue(TFieldIdEnum field) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setFieldValue(TFieldIdEnum field, Object value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Note deepCopy() {
            return new Note(text);
        }

        @Override
        public void clear() {
            text = null;
        }

        @Override
        public int compareTo(Note o) {
            // Orders by text; String.compareTo throws NullPointerException if either text is null.
            return text.compareTo(o.text);
        }
    }
}
