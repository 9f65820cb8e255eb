/*
 * Builds the engine in the constructor and serves it with up(). The constructor makes the
 * injector, then a spec space and a ballot space. The answer-return service, the file store and
 * the servlets for survey pages, services, files and admin all share those spaces and the file
 * store. With a database setting, the injector's module gets a database manager over that URL;
 * without one, it gets the plain test module. up() starts the HTTP server before the answer-return
 * schedule, and down() stops them in the reverse order.
 */
package wellavik.web;

import com.google.inject.Guice;
import com.google.inject.Stage;

import common.Common;
import common.Workdir;
import common.ws.ServiceServlet;
import common.ws.ServletHost;
import common.ws.cluster.NodeConfigBase;
import common.xml.XInjector;
import common.xml.guice.XInjectorGuice;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.mortbay.jetty.Server;

import wellavik.db.DB;
import wellavik.db.PersistentSpace;
import wellavik.db.TestShuffler;
import wellavik.db.WellavikDBManager;
import wellavik.mobile.UserInfoParser;
import wellavik.openproxy.OpenProxyDetector;
import wellavik.pub.cond.SurveyCodeCondition;
import wellavik.pub.ctx.Space;
import wellavik.pub.feed.Ballot;
import wellavik.pub.spec.SurveySpec;
import wellavik.pub.test.SETestUtils;
import wellavik.store.WellavikStoreManager;
import wellavik.test.SpecSerializer;

import tiny.Strings;

/**
 * Wires the survey engine from the settings of wellavikDeploy.properties (all optional: port, default 8080;
 * node-id; database, a JDBC URL for the duplicate-code checker) and serves it: survey pages on /survey/*,
 * services on /rpc, stored files on /sfilemanager/*, the admin console on /admin.
 */
public class DeploymentInitializer extends ServletHost {
	private static final Log LOG = Common.getLog();

	public final Space<SurveySpec> specs;
	public final Space<Ballot> ballots;
	private final AnswerReturn answerReturn;

	public DeploymentInitializer(Properties settings) throws Exception {
		String database = settings.getProperty("database");
		XInjector injector = new XInjectorGuice(Guice.createInjector(Stage.DEVELOPMENT, database == null
				? new SETestUtils.SpecRenderModuleTst()
				: new SETestUtils.SpecRenderModulePersistentTst(WellavikDBManager.createInstance(new DB(database), true), false)));
		SpecSerializer ss = new SpecSerializer();
		PersistentSpace<SurveySpec> specSpace = new PersistentSpace<SurveySpec>(new TestShuffler(ss), SurveySpec.class);
		// The initializer needs the finished spec space to resolve block includes, so it can only
		// be set once the space exists; until then SpecSerializer reads specs without initializing
		// them.
		ss.setInitializer(SpecSerializer.specInitializer(specSpace, injector));
		specs = specSpace;
		ballots = SETestUtils.testBallotSpace(specs);
		SurveyCodeCondition.setStoreHack(ballots);
		answerReturn = new AnswerReturn(specs, ballots);
		final FileStore files = new FileStore(Workdir.openFileInWorkdir("sfilemanager"));
		// Without a node-id setting, the node name comes from NodeConfigBase.
		final String nodeId = settings.getProperty("node-id", new NodeConfigBase().getNodeName());

		// An absent port setting gives 8080; LocalTestWellavikImp passes "0" so that the server
		// takes a free port.
		server = new Server(Strings.parseIntOrDefault(settings.getProperty("port"), 8080));
		// The host runs this on each Survlet it creates, handing it the same spec and ballot
		// spaces that the services on /rpc write to. Pushed specs and ballots are therefore
		// visible to the survey pages at once.
		addServlet(Survlet.class, "/survey/*").withInit(new Initializer<Survlet>() {
			@Override
			public void init(Survlet s) {
				s.setStores(specs, ballots);
				s.setNodeId(nodeId);
				s.setOpenProxyDetector(new OpenProxyDetector());
				s.setRenderer(new SurveyRenderer());
				s.setUserInfoParser(new UserInfoParser());
				s.setErrorTracker(new ErrorTracker());
				s.setBallotVerNotFoundMaxAttempts(5);
				s.setBallotVerNotFoundMaxMillis(2000);
			}
		});
		// The services get the same spaces, file store and answer-return service as the survey
		// pages, so a flush request acts on the running schedule.
		addServlet(ServiceServlet.class, "/rpc").setArgument("globallyAccessible", "yes")
				.withInit(ServiceServlet.getInitializerForServices(RpcServices.all(injector, specs, ballots, files, answerReturn)));
		addServlet(FileStore.Servlet.class, "/sfilemanager/*").withInit(new Initializer<FileStore.Servlet>() {
			@Override
			public void init(FileStore.Servlet servlet) {
				// Sets the package-visible field directly, giving the file servlet the same
				// directory the send-files service writes to.
				servlet.files = files;
			}
		});
		addServlet(AdminServlet.class, "/admin");
	}

	/** The stores are kept in memory: there is no key-value server, so no setting applies yet. */
	public static WellavikStoreManager createStoreManager(Properties settings) throws Exception {
		// Ignores the settings and always returns a manager of new in-memory stores.
		return new WellavikStoreManager();
	}

	@Override
	public void up() throws Exception {
		super.up();
		// Starts the schedule only after the server is up.
		answerReturn.start();
	}

	@Override
	public void down() throws Exception {
		// Stops the schedule first, so no return runs while the server goes down.
		answerReturn.stop();
		super.down();
	}

	@Override
	public Log getLog() {
		return LOG;
	}

	public static void main(String[] args) throws Exception {
		new DeploymentInitializer(Workdir.loadProperties("wellavikDeploy", false)).up();
	}
}
