/*
 * Stand-in for express.datamodel.InitializeExpress of Express, the maker's host program (not in this
 * repository, served by no registry). The real one sets up Express's data model in a database session;
 * this one only logs.
 */
package express.datamodel;

import org.apache.commons.logging.LogFactory;

public class InitializeExpress {
	public static void checkProductionFlagsInDbSession() {
		LogFactory.getLog(InitializeExpress.class).info("Express stand-in: no production flags to check");
	}

	public static void initInNewDbSession() {
		LogFactory.getLog(InitializeExpress.class).info("Express stand-in: no data model to initialize");
	}
}
