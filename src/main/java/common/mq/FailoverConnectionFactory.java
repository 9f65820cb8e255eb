package common.mq;

import common.Common;

import tiny.CollUtils;
import tiny.Empty;
import org.joda.time.Instant;

import java.util.Collections;
import java.util.List;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

import org.apache.commons.logging.Log;
import org.springframework.jms.connection.CachingConnectionFactory;
import org.springframework.jms.support.JmsUtils;

/**
 * This connection factory takes a list of connection factories and fails over between them. It also attempts
 * failback to the highest priority connection factory at most every second.
 */
public class FailoverConnectionFactory extends CachingConnectionFactory {
  private static final Log LOG = Common.getLog();

  /**
   * Periodically we will try and fail back to the higher priority server
   */
  private static final long FAIL_BACK_PERIOD_MS = 1000;

  /**
   * The list of connection factories, in order of preference
   */
  private final List<ConnectionFactory> connFactories;

  /**
   * Volatile because it is read outside any lock, in getActiveConnIdx and in the failback check.
   */
  private volatile int activeConnFactoryIdx = 0;

  /**
   * Starts at the epoch so the first failback attempt is not delayed.
   */
  private Instant lastFailbackAttempt = new Instant(0);
  private Object failbackMonitor = new Object();

  public FailoverConnectionFactory(List<ConnectionFactory> factories) {
    // Needs at least one factory, because moveToNextFactory takes the index modulo the list size.
    connFactories = Collections.unmodifiableList(Empty.list(factories));
    setTargetConnectionFactory(CollUtils.first(connFactories));
    setCacheConsumers(false);
    setCacheProducers(true);
    setReconnectOnException(true);
    // Be aware of the number of sessions, as it can lead to violating ULIMIT and a "Too many open files"
    setSessionCacheSize(100);
  }

  @Override
  protected void prepareConnection(Connection con) throws JMSException {
    super.prepareConnection(con);
    // Connections are started when prepared, so consumers receive without an explicit start call.
    con.start();
  }

  @Override
  public void initConnection() throws JMSException {
    // go through all connection options and try each one
    for (int attempt = 1; ; attempt++) {
      try {
        LOG.info("Initializing JMS connection for factory " + getConnFactoryInfo(activeConnFactoryIdx));
        super.initConnection();
        break;
      } catch (JMSException ex) {
        LOG.warn("Failed to connect to " + getConnFactoryInfo(activeConnFactoryIdx), ex);

        if (attempt == connFactories.size()) {
          throw new JMSException("Tried all the " + connFactories.size() + " connection options with no luck");
        }

        moveToNextFactory();
      }
    }
  }

  private String getConnFactoryInfo(int idx) {
    return "[index= " + idx + ", factory= " + connFactories.get(idx) + "]";
  }

  @Override
  public void onException(JMSException ex) {
    super.onException(ex);
    LOG.debug("JMS connection exception caught ", ex);
    // Switches the target so the next connection is built against the following factory.
    moveToNextFactory();
  }

  @Override
  public Connection createConnection() throws JMSException {
    // try to fail back to a higher priority factory before handing out a connection
    attemptFailback();
    return super.createConnection();
  }

  private void moveToNextFactory() {
    // Locks the list so the index and target factory change together.
    synchronized (connFactories) {
      setActiveConnectionFactory((activeConnFactoryIdx + 1) % connFactories.size());
    }
  }

  private void setActiveConnectionFactory(int idx) {
    synchronized (connFactories) {
      activeConnFactoryIdx = idx;
      ConnectionFactory cf = connFactories.get(idx);
      setTargetConnectionFactory(cf);
    }
  }

  private void attemptFailback() {
    // failback to the highest priority connection factory available
    synchronized (failbackMonitor) {
      // Only runs when not on the preferred factory and at least FAIL_BACK_PERIOD_MS has passed
      // since the last attempt.
      if (activeConnFactoryIdx > 0 && lastFailbackAttempt.plus(FAIL_BACK_PERIOD_MS).isBeforeNow()) {

        // try all the connection options with higher priority
        for (int i = 0; i < activeConnFactoryIdx; i++) {
          LOG.debug("Attempting JMS failback on factory " + getConnFactoryInfo(i));
          ConnectionFactory cf = connFactories.get(i);
          Connection conn = null;
          try {
            // A probe connection. It is closed in the finally block even on success;
            // resetConnection drops the shared connection so the next one uses the new target.
            conn = cf.createConnection();
            setActiveConnectionFactory(i);
            resetConnection();
            break;
          } catch (Exception ex) {
            LOG.trace("JMS Failback attempt failed", ex);
          } finally {
            JmsUtils.closeConnection(conn);
          }
        }
        // Updated whether or not failback succeeded, so the interval counts from the end of this
        // attempt.
        lastFailbackAttempt = new Instant();
      }
    }
  }

  public int getActiveConnIdx() {
    return activeConnFactoryIdx;
  }
}
