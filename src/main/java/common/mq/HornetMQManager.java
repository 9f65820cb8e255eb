package common.mq;

/** HornetQ settings. */
public class HornetMQManager
{
	/** Host and port of a HornetQ Netty endpoint (connector or acceptor). */
	public static class MQConnectorSettings
	{
		private final String host;
		private final int port;

		public MQConnectorSettings(String host, int port)
		{
			this.host = host;
			this.port = port;
		}

		public String getHost()
		{
			return host;
		}

		public int getPort()
		{
			return port;
		}
	}
}
