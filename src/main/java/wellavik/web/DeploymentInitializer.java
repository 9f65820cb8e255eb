package wellavik.web;

import java.util.Properties;

import wellavik.store.WellavikStoreManager;

/** Wires the survey engine from the settings of wellavikDeploy.properties. */
public class DeploymentInitializer
{
	/** The stores are kept in memory: there is no key-value server, so no setting applies yet. */
	public static WellavikStoreManager createStoreManager(Properties settings) throws Exception
	{
		return new WellavikStoreManager();
	}
}
