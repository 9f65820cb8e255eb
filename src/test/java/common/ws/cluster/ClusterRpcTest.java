/*
 * Registers a Lookup service on the test host's /rpc servlet and calls it through ClusterRPCBase
 * as node "node1". The first test checks a good answer, a declared NotFound carried back across
 * HTTP, a failure envelope whose payload is not an exception, and the error after the registry
 * stops. The second test checks whether InvalidationHandler reaches the local invalidation
 * directly or through the RPC, before, during and after the registry runs.
 */
package common.ws.cluster;

import common.IO;
import common.exception.NonFatalErrorException;
import common.services.RpcService;
import common.services.ServiceRegistryImpl;
import common.ws.ServiceBase;
import common.ws.ServiceDef;
import common.ws.ServiceServlet;
import common.ws.SimpleResult;
import common.ws.TestHost;
import common.ws.WsEnvelope;
import common.ws.cluster.util.InvalidationHandler;
import common.xml.tag.XAttr;
import common.xml.tag.XType;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.SerializationUtils;

import tiny.Empty;
import tiny.Encoding;
import tiny.exception.PermanentlyBroken;

/**
 * XML RPC over HTTP between cluster nodes, here the one local node of
 * an unconfigured cluster, and cluster-wide invalidation through it.
 */
public class ClusterRpcTest extends TestHost.Case {

	@XType("lookup")
	public static class Lookup {
		@XAttr
		String key;

		Lookup() {
		}

		Lookup(String key) {
			this.key = key;
		}
	}

	public static class NotFound extends Exception {
		NotFound(String key) {
			super("no " + key);
		}
	}

	/**
	 * Ties the request, result and declared exception types together. Server and client both use
	 * it, so a NotFound thrown by the service comes back out of invoke.
	 */
	private static final ServiceDef<Lookup, SimpleResult, NotFound> LOOKUP = ServiceDef.define(Lookup.class, SimpleResult.class, NotFound.class);

	private final TestHost.Arg<ServiceServlet> rpc = th.addServlet(ServiceServlet.class, "/rpc");
	private final ServiceRegistryImpl registry = new ServiceRegistryImpl();
	/**
	 * Records each invalidation in call order, with the path it arrived by.
	 */
	private final List<String> seen = Empty.list();

	private ClusterRPCBase cluster() throws Exception {
		return new ClusterRPCBase(th.url("/").toURI(), "node1");
	}

	public void testServiceAnswersAndFailsAcrossHttp() throws Exception {
		registry.registerService(new RpcService(rpc.getServlet(), new ServiceBase<Lookup, SimpleResult, NotFound>(LOOKUP) {
			@Override
			public SimpleResult execute(Lookup q) throws NotFound {
				// Only key "x" succeeds. Any other key throws NotFound with the message "no " plus
				// the key, e.g. "no y".
				if (!q.key.equals("x")) throw new NotFound(q.key);
				return SimpleResult.success("found " + q.key);
			}
		}));
		registry.start();
		ClusterRPCBase cluster = cluster();
		assertEquals("found x", cluster.invoke(LOOKUP, new Lookup("x")).getMessage());
		try {
			cluster.invoke(LOOKUP, new Lookup("y"));
			fail();
		} catch (NotFound e) {
			assertEquals("no y", e.getMessage());
		}
		// a failure that holds no exception is reported as broken
		WsEnvelope date = WsEnvelope.wrappedMarkup(LOOKUP.getAmarkup()).reader()
			.read("<failure stackTrace=\"\">" + Encoding.base64Encode(IO.gzip(SerializationUtils.serialize(new Date()))) + "</failure>");
		try {
			// The failure payload is a gzipped, serialized Date in base64, not an exception, so
			// unwrapping it throws PermanentlyBroken.
			date.unwrap(LOOKUP);
			fail();
		} catch (PermanentlyBroken expected) {
		}
		// Once the registry stops, the service no longer answers. invokeOrNonFatalError reports
		// this as NonFatalErrorException.
		registry.stop();
		try {
			cluster.invokeOrNonFatalError(LOOKUP, new Lookup("x"));
			fail("unregistered service answered");
		} catch (NonFatalErrorException expected) {
		}
	}

	public void testInvalidationIsBroadcastWhileRegistered() throws Exception {
		InvalidationHandler<Lookup> handler = new InvalidationHandler<Lookup>(Lookup.class, "-flush", new InvalidationHandler.Invalidatable<Lookup>() {
			@Override
			public void invalidateNoNotify(Lookup x) {
				// The thread name separates the two paths. A call on the test's main thread counts
				// as direct, and any other thread counts as arriving by RPC.
				seen.add(x.key + (Thread.currentThread().getName().startsWith("main") ? " directly" : " by rpc"));
			}
		});
		// Registration happens while the registry is stopped, so "a" below is handled before
		// start, "b" while running and "c" after stop.
		handler.registerInvalidationRPC(registry, rpc.getServlet(), cluster());
		handler.invalidate(new Lookup("a"));
		registry.start();
		handler.invalidate(new Lookup("b"));
		registry.stop();
		handler.invalidate(new Lookup("c"));
		assertEquals("[a directly, b by rpc, c directly]", seen.toString());
	}
}
