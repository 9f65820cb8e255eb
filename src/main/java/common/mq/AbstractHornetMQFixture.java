package common.mq;

import common.Common;

import tiny.Empty;
import tiny.Fixture;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.hornetq.api.core.Pair;
import org.hornetq.api.core.TransportConfiguration;
import org.hornetq.core.config.BridgeConfiguration;
import org.hornetq.core.config.Configuration;
import org.hornetq.core.config.impl.ConfigurationImpl;
import org.hornetq.core.logging.Logger;
import org.hornetq.core.remoting.impl.invm.InVMAcceptorFactory;
import org.hornetq.core.remoting.impl.netty.NettyAcceptorFactory;
import org.hornetq.core.remoting.impl.netty.NettyConnectorFactory;
import org.hornetq.core.server.HornetQServer;
import org.hornetq.core.server.HornetQServers;
import org.hornetq.core.server.JournalType;
import org.hornetq.core.settings.HierarchicalRepository;
import org.hornetq.core.settings.impl.AddressFullMessagePolicy;
import org.hornetq.core.settings.impl.AddressSettings;
import org.hornetq.integration.logging.Log4jLogDelegateFactory;
import org.hornetq.jms.server.JMSServerManager;
import org.hornetq.jms.server.config.JMSConfiguration;
import org.hornetq.jms.server.config.impl.JMSConfigurationImpl;
import org.hornetq.jms.server.config.impl.JMSQueueConfigurationImpl;
import org.hornetq.jms.server.impl.JMSServerManagerImpl;

/**
 * Responsible for setting up the local HQMQ instance. Will also listen over a port (if acceptor
 * settings provided). Will bridge the local instance to up to two other HQMQ instances provided.
 */
public abstract class AbstractHornetMQFixture implements Fixture {
  private static final Log LOG = Common.getLog();

  private HornetQServer hornetQServer;

  private final List<HornetMQManager.MQConnectorSettings> connectionSettingsList;
  private final HornetMQManager.MQConnectorSettings acceptorSettings;
  private final String persistenceFolder;

  /**
   * Sets up a local HQMQ JMS service, also bridging to other HQMQ JMS service instances
   *
   * @param connectionSettingsList list of connection settings for bridging to other hqmq hosts
   * @param persistenceFolder      folder where we persist any messages received. nb messages are only persisted for
   *                               bridged queues
   */
  protected AbstractHornetMQFixture(List<HornetMQManager.MQConnectorSettings> connectionSettingsList,
                                    String persistenceFolder) {
    this(connectionSettingsList, null, persistenceFolder);
  }

  /**
   * Sets up a local HQMQ JMS service, also bridging to other HQMQ JMS service instances
   *
   * @param connectionSettingsList list of connection settings for bridging to other hqmq hosts
   * @param acceptorSettings       if non-null, also listens over this port (in addition to default in-vm transport)
   * @param persistenceFolder      folder where we persist any messages received. nb messages are only persisted for
   *                               bridged queues
   */
  protected AbstractHornetMQFixture(List<HornetMQManager.MQConnectorSettings> connectionSettingsList,
                                    HornetMQManager.MQConnectorSettings acceptorSettings,
                                    String persistenceFolder) {
    this.connectionSettingsList = connectionSettingsList;
    this.acceptorSettings = acceptorSettings;
    this.persistenceFolder = persistenceFolder;
  }

  @Override
  public void up() throws Exception {
    // Redirect logging to log4j (as hornetQ logging API is just facade, so you don't have to care about implementation)
    Logger.setDelegateFactory(new Log4jLogDelegateFactory());
    // Create HornetQ server
    ConfigurationImpl impl = new ConfigurationImpl();
    // Without a folder the server stays in memory and no bridges or connectors are configured,
    // even if connection settings were given.
    impl.setPersistenceEnabled(persistenceFolder != null);
    impl.setSecurityEnabled(false);
    Set<TransportConfiguration> acceptors = Empty.hashSet();
    // The in-VM acceptor is always present, so clients in the same JVM can connect with no network
    // port.
    acceptors.add(new TransportConfiguration(InVMAcceptorFactory.class.getName()));
    if (acceptorSettings != null) {
      acceptors.add(createAcceptorTransportConfig(acceptorSettings));
    }
    impl.setAcceptorConfigurations(acceptors);
    if (persistenceFolder != null) {
      impl.setJournalType(JournalType.NIO);
      impl.setJournalDirectory(persistenceFolder + "/journal");
      impl.setBindingsDirectory(persistenceFolder + "/bindings");
      impl.setLargeMessagesDirectory(persistenceFolder + "/largemessages");
      impl.setPagingDirectory(persistenceFolder + "/paging");
      // Bridges and connectors are set on impl before the server is created from it.
      createJMSBridge(impl);
    }
    hornetQServer = HornetQServers.newHornetQServer(impl);

    // For every queue, set the default policies as below
    HierarchicalRepository<AddressSettings> addressSettingsRepository = hornetQServer.getAddressSettingsRepository();
    // A single AddressSettings object applies to every address through the "#" match below.
    AddressSettings addressSettings = new AddressSettings();
    // Treat every queue as a last-value queue. This has the effect of dropping redundant messages in the queue
    addressSettings.setLastValueQueue(true);
    // Page messages to disk once the address is full
    addressSettings.setAddressFullMessagePolicy(AddressFullMessagePolicy.PAGE);
    // 500 MB per address
    addressSettings.setMaxSizeBytes(500L * 1024 * 1024);
    // In HornetQ match syntax "#" matches every address.
    addressSettingsRepository.addMatch("#", addressSettings);
    JMSConfigurationImpl jmsConfig = new JMSConfigurationImpl();
    // getQueueNames is called here and again in createJMSBridge. Both calls need to return the
    // same names so every queue gets a bridge.
    List<String> queueNames = getQueueNames();
    for (String queueName : queueNames) {
      // Queues are durable only when persistence is on. They have no selector and no JNDI
      // bindings.
      JMSQueueConfigurationImpl jmsQueueConfiguration = new JMSQueueConfigurationImpl(queueName, null,
          persistenceFolder != null, new String[0]);
      jmsConfig.getQueueConfigurations().add(jmsQueueConfiguration);
    }
    // Create a JMS queue matching the settings above
    JMSServerManager jmsServer = new JMSServerManagerImpl(hornetQServer, jmsConfig);
    // up() never calls hornetQServer.start() itself; starting the JMS manager brings the server
    // up.
    jmsServer.start();
    LOG.info("HornetQ server started.");
  }

  protected abstract List<String> getQueueNames();

  @Override
  public void down() throws Exception {
    // Calling down before up, or after up failed before creating the server, does nothing.
    if (hornetQServer != null) {
      hornetQServer.stop();

    }
  }

  /**
   * Bridges every queue over at most two connectors.  If > 2 specified, we do not load balance so drop the rest.
   *
   * @param configuration The config where we wish to create the connectors
   */
  private void createJMSBridge(Configuration configuration) {
    // With a single setting, b stays null. Settings past the second are ignored.
    Pair<String, String> bridgeConnectorPair = new Pair<>(null, null);
    Map<String, TransportConfiguration> connectors = Empty.hashMap();
    for (int i = 0; i < 2 && i < connectionSettingsList.size(); i++) {
      String connectorId = "bridgeConnector" + i;
      connectors.put(connectorId, createConnectorTransportConfig(connectionSettingsList.get(i)));
      if (i == 0) {
        bridgeConnectorPair.a = connectorId;
      } else {
        bridgeConnectorPair.b = connectorId;
      }
    }
    configuration.setConnectorConfigurations(connectors);
    LOG.info("Using JMS bridge connectors: " + connectors);
    List<BridgeConfiguration> bridges = Empty.list();
    List<String> queueNames = getQueueNames();
    for (String queueName : queueNames) {
      // JMS queues live at core address "jms.queue.<name>". The bridge forwards to that same
      // address on the remote side.
      String coreQueueName = "jms.queue." + queueName;
      // A retry interval of 1000 ms with multiplier 1.0 keeps retries evenly spaced. A reconnect
      // attempt count of -1 retries without limit.
      bridges.add(
          new BridgeConfiguration(
              "restoreBridge-" + queueName, coreQueueName, coreQueueName,
              // No filter
              null,
              // No transformer
              null,
              // Reconnection params
              1000L, 1.0, -1, true,
              // No duplicate detection
              false,
              // Buffer 10M bytes
              10000000,
              // Check every second
              1000L,
              bridgeConnectorPair,
              null,
              null));
    }
    // Replaces any bridge configurations already on the configuration.
    configuration.setBridgeConfigurations(bridges);
  }

  /**
   * Map a MQConnectorSettings to JMS transports
   *
   * @param connectorSettings The connector to map
   * @return The transport config, including its JMS Connector factory
   */
  private TransportConfiguration createConnectorTransportConfig(HornetMQManager.MQConnectorSettings connectorSettings) {
    Map<String, Object> connectorParams = Empty.hashMap();
    connectorParams.put("host", connectorSettings.getHost());
    connectorParams.put("port", connectorSettings.getPort());
    return new TransportConfiguration(NettyConnectorFactory.class.getName(), connectorParams);
  }

  private TransportConfiguration createAcceptorTransportConfig(HornetMQManager.MQConnectorSettings connectorSettings) {
    Map<String, Object> transportParams = new HashMap<>();
    transportParams.put("host", connectorSettings.getHost());
    transportParams.put("port", connectorSettings.getPort());
    // The network acceptor uses NIO.
    transportParams.put("use-nio", true);
    return new TransportConfiguration(NettyAcceptorFactory.class.getName(), transportParams);
  }
}
