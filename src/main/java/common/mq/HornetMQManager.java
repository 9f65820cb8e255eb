/*
 * Builds one HornetQ JMS connection factory per broker endpoint and wraps them in a single
 * FailoverConnectionFactory. Every producer, consumer, browser and Thrift wrapper this manager
 * hands out receives that same instance. Each getter makes a fresh queue reference from the name
 * and a new wrapper on every call. close() destroys the shared factory.
 */
package common.mq;

import java.util.List;
import java.util.Map;

import javax.jms.ConnectionFactory;
import javax.jms.Message;

import org.apache.thrift.TBase;
import org.hornetq.api.core.TransportConfiguration;
import org.hornetq.api.jms.HornetQJMSClient;
import org.hornetq.core.remoting.impl.netty.NettyConnectorFactory;

import tiny.Empty;

/** HornetQ settings, and the factory of the queue wrappers: all share one connection that fails over between the brokers. */
public class HornetMQManager {
    /** Host and port of a HornetQ Netty endpoint (connector or acceptor). */
    public static class MQConnectorSettings {
        private final String host;
        private final int port;

        public MQConnectorSettings(String host, int port) {
            this.host = host;
            this.port = port;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }
    }

    private final FailoverConnectionFactory connFactory;

    /** @param brokers the brokers' Netty endpoints, in order of preference */
    public HornetMQManager(List<MQConnectorSettings> brokers) {
        List<ConnectionFactory> factories = Empty.list();
        for (MQConnectorSettings b : brokers) {
            // host and port are HornetQ's Netty transport parameter names; the port is stored as a
            // boxed Integer.
            Map<String, Object> params = Empty.hashMap();
            params.put("host", b.getHost());
            params.put("port", b.getPort());
            // Factories are added in the order of brokers, so the list keeps the caller's
            // preference order.
            factories.add(HornetQJMSClient.createConnectionFactory(new TransportConfiguration(NettyConnectorFactory.class.getName(), params)));
        }
        connFactory = new FailoverConnectionFactory(factories);
    }

    public MQMessageProducer getProducer(String queueName) {
        // createQueue only builds a client-side reference to the named queue; it does not create
        // the queue on the broker.
        return new MQMessageProducer(HornetQJMSClient.createQueue(queueName), connFactory);
    }

    public <T extends Message> MQMessageConsumer<T> getConsumer(String queueName, MQMessageConsumer.StatisticsHandler statsHandler) {
        return new MQMessageConsumer<T>(HornetQJMSClient.createQueue(queueName), connFactory, statsHandler);
    }

    public <T extends Message> MQMessageBrowser<T> getBrowser(String queueName) {
        return new MQMessageBrowser<T>(HornetQJMSClient.createQueue(queueName), connFactory);
    }

    public <T extends TBase> MQThriftMessageProducer<T> getThriftProducer(String queueName) {
        // The Thrift producer wraps a plain producer, while the Thrift consumer below is given the
        // queue and factory directly.
        return new MQThriftMessageProducer<T>(getProducer(queueName));
    }

    public <T extends TBase> MQThriftMessageConsumer<T> getThriftConsumer(String queueName, MQMessageConsumer.StatisticsHandler statsHandler) {
        return new MQThriftMessageConsumer<T>(HornetQJMSClient.createQueue(queueName), connFactory, statsHandler);
    }

    /** Closes the shared connection. */
    public void close() {
        // All wrappers made by this manager share this factory, so destroying it affects every one
        // of them.
        connFactory.destroy();
    }
}
