package common.ws.cluster;

import common.Common;
import common.Workdir;
import common.caching.ConcurrentMemoizingMap;
import common.exception.NonFatalErrorException;
import common.web.CommonWeb;
import common.ws.ServiceDef;
import common.ws.WsClient;
import common.xml.XContext;

import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.apache.commons.logging.Log;

import tiny.Concurrent;
import tiny.Empty;
import tiny.Strings;
import tiny.Utils;
import tiny.exception.PermanentlyBroken;
import tiny.exception.TemporaryFailure;

/**
 * Common supertype for things that deal with Cluster RPC.<br>
 * <br>
 * It carries a map of known cluster entries (url(s) to ClusterService endpoints
 * of the host(s)) and facilitates server-to-server RPC to one or multiple
 * servers.
 */
public class ClusterRPCBase {
    private static final Log LOG = Common.getLog();

    /*
     * Populated by this class's constructor
     */
    private final Map<String, URI> clusterIdToURI = Empty.hashMap();
    /**
     * Holds the same keys as clusterIdToURI, each mapped to that node's URI with "rpc" appended.
     * Both maps are filled only through addNodeUri, so they stay in step.
     */
    private final Map<String, URI> clusterIdToRpcURI = Empty.hashMap();
    /*
     * service key to clusterId
     */
    private final Map<String, String> serviceIdToClusterId = Empty.hashMap();

    /*
     * hmm, maybe we need another layer between "RPC requires that we talk with
     * SOMEONE in the backend" and "here's the actual list of the DB nodes" --
     * call it "logical name of the server?" This would allow us to configure
     * "this frontend should talk to the backend called BACKEND1".
     */
    private final URI backendRpcUri;

    /*
     * Backend RPC endpoint handed out to callers; taken from
     * "backend-external-uri" if configured, otherwise the backend RPC URI
     */
    private final URI backendExternalRpcUri;
    private final String localNodeId;

    /**
     * Constructor
     *
     * @param localUri
     *            the URI of the current node
     * @param localNodeId
     *            the configured name of the node this code is running in. It
     *            ideally should match one of the names in the "cluster"
     *            properties file.
     */
    public ClusterRPCBase(URI localUri, String localNodeId) {

        Properties p = Workdir.loadProperties("cluster", false);
        // With no cluster entries, this node alone forms the cluster: localNodeId maps to
        // localUri, and the check at the end of the constructor always passes.
        if (!p.isEmpty()) {
            final String nodeMarker = "node.";
            final String serviceMarker = "service.";
            for (Map.Entry<String, String> me : (Set<Map.Entry<String, String>>) (Set) Common.uncheckedCast(p.entrySet())) {
                String key = me.getKey();
                if (key.startsWith(nodeMarker)) {
                    URI nodeUri = CommonWeb.parseURLOrFail(me.getValue().trim());
                    addNodeUri(key.substring(nodeMarker.length()).trim(),
                            nodeUri);
                } else if (key.startsWith(serviceMarker)) {
                    serviceIdToClusterId.put(key.substring(
                            serviceMarker.length()).trim(), me.getValue().trim());
                }
            }
        } else {
            addNodeUri(localNodeId, localUri);
        }
        this.localNodeId = localNodeId;
        // The backend is the RPC URI of the node named by "backend". If that key is missing or
        // names no configured node, the local node's RPC URI is used.
        backendRpcUri = Utils.coalesce(new URI[]{clusterIdToRpcURI.get(Strings.trimmed((String) p
                .get("backend"))), toRpcUri(localUri)});

        String backendExternalUriStr = (String) p.get("backend-external-uri");
        // Only the external form is handed out by getBackendRpcUri. invoke always uses
        // backendRpcUri.
        backendExternalRpcUri = (backendExternalUriStr != null) ? toRpcUri(CommonWeb
                .parseURLOrFail(backendExternalUriStr)) : backendRpcUri;

        // each node in the cluster should be listed with this name in the
        // properties file, or we can't reasonably operate
        if (getNodeUri(localNodeId) == null) {
            // With a cluster file, localNodeId must appear as a "node.<id>" key, or construction
            // fails here.
            throw new IllegalStateException(
                    "Local nodeId ["
                            + localNodeId
                            + "] not found in cluster configuration");
        }
    }

    public Map<String, URI> getClusterURIs() {
        return Collections.unmodifiableMap(clusterIdToURI);
    }

    public String getLocalNodeId() {
        return localNodeId;
    }

    public boolean isMultiNode() {
        // A configuration falling back to the local node alone always reports false.
        if (clusterIdToURI.size() > 1)
            return true;
        return false;
    }

    public URI getNodeUri(String nodeId) {
        return clusterIdToURI.get(nodeId);
    }

    public URI getBackendRpcUri() {
        return backendExternalRpcUri;
    }

    private void addNodeUri(String clusterId, URI localUri) {
        clusterIdToURI.put(clusterId, localUri);
        clusterIdToRpcURI.put(clusterId, toRpcUri(localUri));
    }

    private URI toRpcUri(URI uri) {
        String uriStr = uri.toString();
        if (!uriStr.endsWith("/")) {
            uriStr += "/";
        }
        return CommonWeb.parseURLOrFail(uriStr + "rpc");
    }

    // -- invoke RPC on local/remote node(s) ---------------------------------

    /**
     * Invoke an RPC call from this node to a backend endpoint specified in a
     * service definition. Wraps {@link #invoke(ServiceDef, Object, XContext)},
     * handling {@link TemporaryFailure}s and {@link PermanentlyBroken}s by
     * throwing a new {@link NonFatalErrorException} instead. This enables a
     * streamlined syntax, where one depends on the
     * {@link NonFatalErrorException} to be handled by processing steps further
     * up the call stack instead of having to deal with an intermediate
     * exception type at each call site.
     *
     * @param serviceDef
     * @param q
     * @return
     * @throws Z
     * @throws NonFatalErrorException
     */
    public <Q, A, Z extends Exception> A invokeOrNonFatalError(
            final ServiceDef<Q, A, Z> serviceDef, final Q q) throws Z {
        try {
            // Only TemporaryFailure and PermanentlyBroken are converted; the service's own Z
            // exception passes through unchanged.
            return invoke(serviceDef, q);
        } catch (TemporaryFailure | PermanentlyBroken e) {
            throw new NonFatalErrorException(e.getMessage(), e);
        }
    }

    /**
     * Invoke an RPC call from this node to a backend endpoint specified in a
     * service definition. Wraps
     * {@link #invoke(ServiceDef, Object, XContext)}, handling
     * {@link TemporaryFailure}s and {@link PermanentlyBroken}s by throwing a
     * new {@link NonFatalErrorException} instead. This enables a streamlined
     * syntax, where one depends on the {@link NonFatalErrorException} to be
     * handled by processing steps further up the call stack instead of having
     * to deal with an intermediate exception type at each call site.
     *
     * @param serviceDef
     * @param q
     * @param context
     * @return
     * @throws Z
     * @throws NonFatalErrorException
     */
    public <Q, A, Z extends Exception> A invokeOrNonFatalError(
            final ServiceDef<Q, A, Z> serviceDef, final Q q,
            final XContext context) throws Z {
        try {
            return invoke(serviceDef, q, context);
        } catch (TemporaryFailure | PermanentlyBroken e) {
            throw new NonFatalErrorException(e.getMessage(), e);
        }
    }

    /**
     * Invoke an RPC call from this node to a backend endpoint specified in a
     * service definition. Wraps {@link #invoke(ServiceDef, Object)}, handling
     * any {@link Exception}s by logging them instead of rethrowing such.
     */
    public <Q, Z extends Exception> void invokeAndLogErrors(
            final ServiceDef<Q, ?, Z> serviceDef, final Q q) {
        try {
            // Every exception, including Z, is logged and swallowed, so the caller never learns of
            // a failure and the answer is discarded.
            invoke(serviceDef, q);
        } catch (Exception e) {
            LOG.warn("Failed to invoke service " + serviceDef + " with " + q, e);
        }
    }

    /**
     * Invoke an RPC call from this node to a backend endpoint specified in a
     * service definition.
     */
    public <Q, A, Z extends Exception> A invoke(final ServiceDef<Q, A, Z> serviceDef, final Q q)
            throws TemporaryFailure, PermanentlyBroken, Z {
        return invoke(serviceDef, q, XContext.EMPTY);
    }

    /**
     * Invoke an RPC call from this node to a backend endpoint specified in a
     * service definition.
     */
    public <Q, A, Z extends Exception> A invoke(final ServiceDef<Q, A, Z> serviceDef, final Q q, final XContext xContext)
            throws TemporaryFailure, PermanentlyBroken, Z {
        //See if we can find a cluster this should go to
        final String clusterId = serviceIdToClusterId.get(serviceDef.getKey());
        //If not specified, choose the pass-through backend one we should use
        final URI clusterURI = Utils.coalesce(new URI[]{clusterIdToRpcURI.get(clusterId), backendRpcUri});
        // A "service.<key>" entry naming a node id that is not configured also falls back to
        // backendRpcUri.
        LOG.debug("Invoking service " + serviceDef.getKey() + " on " + clusterURI);
        return WsClient.post(clusterURI, serviceDef, q, xContext);
    }

    /**
     * Static, so every ClusterRPCBase shares one executor per node id. Each executor is created on
     * first use, and tasks for one node run one at a time in submission order.
     */
    private final static ConcurrentMemoizingMap<String, ExecutorService> broadcastExecutors = new ConcurrentMemoizingMap<String, ExecutorService>() {
        @Override
        protected ExecutorService loadValueForKey(final String nodeId) {
            return Concurrent.newSingleThreadExecutor("Broadcast executor for "
                    + nodeId);
        }
    };

    /**
     * Invoke a broadcast (one-to-all) RPC to all nodes (including local node).
     */
    public <Q, A, Z extends Exception> void invokeBroadcast(final ServiceDef<Q, A, Z> serviceDef, final Q q) {
        LOG.debug("Submit broadcast of service " + serviceDef.getKey() + " to " + clusterIdToRpcURI);
        // Iteration follows hash map order, so the local call may run before, between or after the
        // remote submissions.
        for (final Map.Entry<String, URI> me : clusterIdToRpcURI.entrySet()) {
            final String nodeId = me.getKey();
            final URI nodeUri = me.getValue();
            final boolean isLocal = nodeId.equals(localNodeId);
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    String serviceDescr = "service " + serviceDef.getKey()
                            + " to " + nodeUri + (isLocal ? " [local]" : "");
                    long start = System.nanoTime();
                    try {
                        // The answer of each call is discarded; failures are only logged, never
                        // reported to the caller of invokeBroadcast.
                        WsClient.post(nodeUri, serviceDef, q, XContext.EMPTY);
                        LOG.debug("Executed broadcast of " + serviceDescr
                                + " in " + Common.nanoToMs(System.nanoTime() - start)
                                + " ms");
                    } catch (Exception e) {
                        LOG.warn("while invoking "
                                + serviceDescr
                                + " in "
                                + Common.nanoToMs(System.nanoTime() - start)
                                + " ms", e);
                    }
                }
            };
            // The local broadcast always runs in the context of the calling
            // thread
            if (isLocal) {
                // The local node is still reached through an RPC post to its own URI, not a direct
                // call. Because run catches all exceptions, a local failure does not stop the
                // remaining nodes.
                task.run();
            } else {
                // remote broadcasts are submitted asynchronously, one
                // single-thread executor per node
                broadcastExecutors.get(nodeId).submit(task);
            }
        }
    }
}
